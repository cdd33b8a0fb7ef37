/*
 * Shows a dialog with one to three text fields, each with an initial text, an optional label and
 * its own rule on whether it may be left empty. The constructors differ only in field count and in
 * taking hints as strings or resource ids; all of them end in init(), which fills the matching
 * rows of the layout and hides the rest. Fields that must not be empty are watched, and after each
 * edit and after show() the positive button is enabled only if every such field holds text.
 * Callers read the values by index with getText().
 */
package com.briravex.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.briravex.recyclebin.R;
import com.briravex.utilities.LogUtilities;

public class MultiEditTextDialog extends AlertDialog implements TextWatcher {
	private EditText iTextEditViews[];
	/**
	 * Parallel to iTextEditViews: entry i tells whether field i may be empty.
	 */
	private Boolean iAcceptEmptyValues[];
	
	public MultiEditTextDialog(Context context, String initial_text_1, boolean accept_empty_1, String hint_1) {
		super(context);
		init(new String[] { initial_text_1 }, new Boolean[] { accept_empty_1 }, new String[] { hint_1 });
		LogUtilities.show(this, "Class created");
	}

	public MultiEditTextDialog(Context context, String initial_text_1, boolean accept_empty_1, int hint_1) {
		// A hint resource id of 0 means no label, so it maps to a null hint, which init() hides.
		this(context, initial_text_1, accept_empty_1, (hint_1 == 0 ? null : context.getString(hint_1)));
	}

	public MultiEditTextDialog(Context context, String initial_text_1, boolean accept_empty_1) {
		this(context, initial_text_1, accept_empty_1, (String) null);
	}

	public MultiEditTextDialog(Context context, String initial_text_1, String initial_text_2, boolean accept_empty_1, boolean accept_empty_2, String hint_1, String hint_2) {
		super(context);
		init(new String[] { initial_text_1, initial_text_2 }, new Boolean[] { accept_empty_1, accept_empty_2 }, new String[] { hint_1, hint_2 });
		LogUtilities.show(this, "Class created");
	}

	public MultiEditTextDialog(Context context, String initial_text_1, String initial_text_2, boolean accept_empty_1, boolean accept_empty_2, int hint_1, int hint_2) {
		this(context, initial_text_1, initial_text_2, accept_empty_1, accept_empty_2, (hint_1 == 0 ? null :context.getString(hint_1)), (hint_2 == 0 ? null :context.getString(hint_2)));
	}
	
	public MultiEditTextDialog(Context context, String initial_text_1, String initial_text_2, String initial_text_3, boolean accept_empty_1, boolean accept_empty_2, boolean accept_empty_3, String hint_1, String hint_2, String hint_3) {
		super(context);
		init(new String[] { initial_text_1, initial_text_2, initial_text_3 }, new Boolean[] { accept_empty_1, accept_empty_2, accept_empty_3 }, new String[] { hint_1, hint_2, hint_3 });
		LogUtilities.show(this, "Class created");
	}

	public MultiEditTextDialog(Context context, String initial_text_1, String initial_text_2, String initial_text_3, boolean accept_empty_1, boolean accept_empty_2, boolean accept_empty_3, int hint_1, int hint_2, int hint_3) {
		this(context, initial_text_1, initial_text_2, initial_text_3, accept_empty_1, accept_empty_2, accept_empty_3, (hint_1 == 0 ? null :context.getString(hint_1)), (hint_2 == 0 ? null :context.getString(hint_2)), (hint_3 == 0 ? null :context.getString(hint_3)));
	}
	
	/**
	 * The three arrays are read at the same index, so each must be at least as long as texts, and
	 * texts can hold at most three entries because the layout has only three rows.
	 */
	public void init(String texts[], Boolean[] accept_empty, String[] hints) {
		int views_ids[] = new int[] { R.id.name_1, R.id.name_2, R.id.name_3 }, hints_views_ids[] = new int[] { R.id.label_1, R.id.label_2, R.id.label_3 };
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.multi_edit_text_dialog, null);
        iTextEditViews = new EditText[texts.length];
        iAcceptEmptyValues = new Boolean[texts.length];
        for (int i=0; i<texts.length; i++) {
        	TextView label = v.findViewById(hints_views_ids[i]);
        	label.setText(hints[i]);
            // A label with a null or empty hint is removed from the layout, so the field sits
            // without a gap above it.
            label.setVisibility(((hints[i] != null) && (hints[i].length() != 0)) ? View.VISIBLE : View.GONE);
        	iTextEditViews[i] = v.findViewById(views_ids[i]);
            iTextEditViews[i].setText(texts[i]);
            // Only fields that must be non-empty get the watcher, since edits to other fields
            // cannot change the button state.
            if (! accept_empty[i]) iTextEditViews[i].addTextChangedListener(this);
            iAcceptEmptyValues[i] = accept_empty[i];
        }
        // Hides the rows beyond the requested count; with two texts, only the third field and its
        // label are hidden.
        for (int i=texts.length; i<3; i++) {
        	v.findViewById(views_ids[i]).setVisibility(View.GONE);
        	v.findViewById(hints_views_ids[i]).setVisibility(View.GONE);
        }
        setView(v);
	}
	
	public String getText(int index) {
		// An index at or beyond the number of fields gives null instead of a value.
		return ((index < iTextEditViews.length) ? iTextEditViews[index].getText().toString() : null);
	}
	
	public void setInputType(int index, int type) {
		iTextEditViews[index].setInputType(type);
	}
	
	public void setInputType(int type) {
		setInputType(0, type);
	}
	
	public String getText() {
		return getText(0);
	}

	private void setAcceptButtonState() {
		boolean enabled = true;
		// Stops at the first required field that is empty. For example, with field 0 allowed empty
		// and field 1 required, empty field 0 and "abc" in field 1 enable the button, while an
		// empty field 1 disables it.
		for (int i=0; enabled && (i<iTextEditViews.length); i++) if (! iAcceptEmptyValues[i]) if (iTextEditViews[i].length() == 0) enabled = false;
		getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(enabled);
	}
	
	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		setAcceptButtonState();
	}
	
	@Override
	public void show() {
		super.show();
		// The button must be set after super.show(), since it does not exist before; the first
		// field then takes focus and the soft keyboard is forced open.
		setAcceptButtonState();
		iTextEditViews[0].requestFocus();
		((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
	}
	
	@Override
	public void dismiss() {
		((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		super.dismiss();
	}
}
