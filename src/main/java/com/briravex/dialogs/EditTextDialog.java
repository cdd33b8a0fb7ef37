/*
 * Shows a dialog with one text field, filled with the initial text, whose positive button is
 * enabled only while the field is non-empty unless empty input is accepted. The dialog watches its
 * own field and re-checks the button on every edit, and again once shown; callers read the result
 * with getText().
 */
package com.briravex.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.briravex.recyclebin.R;
import com.briravex.utilities.LogUtilities;

public class EditTextDialog extends AlertDialog implements TextWatcher {

	private EditText iTextEditView;
	/**
	 * When true the positive button stays enabled even for empty text.
	 */
	private boolean iAcceptEmpty;
	
	public EditTextDialog(Context context, String initial_text, boolean accept_empty) {
		super(context);
		init(initial_text, accept_empty);
		LogUtilities.show(this, "Class created");
	}

	public void init(String initial_text, boolean accept_empty) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.edit_text_dialog, null);
        iTextEditView = v.findViewById(R.id.name);
        iTextEditView.setText(initial_text);
        iTextEditView.addTextChangedListener(this);
        iAcceptEmpty = accept_empty;
        setView(v);
	}
	
	public String getText() {
		return iTextEditView.getText().toString();
	}
	
	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Runs on every edit, so clearing the field disables the button at once and typing one
		// character re-enables it.
		getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(iAcceptEmpty || (iTextEditView.getText().toString().length() > 0));
	}
	
	@Override
	public void show() {
		// The dialog's buttons exist only once it has been shown, so the button state is set after
		// super.show(); before then getButton() has nothing to return.
		super.show();
		getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(iAcceptEmpty || (iTextEditView.getText().toString().length() > 0));
	}
	
}
