/*
 * Shows a message, given as plain or styled text, with an optional title and an optional "don't
 * show anymore" checkbox. All constructors end in one of two init() overloads: plain strings use
 * the normal layout and Spanned text uses the large one. Resource-id overloads turn an id of 0
 * into null before passing it on. The checkbox state is read back after the dialog closes, and an
 * arbitrary tag can be attached for the caller's own use. The static show() builds, configures and
 * shows a one-button message in a single call.
 */
package com.briravex.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.briravex.recyclebin.R;
import com.briravex.utilities.LogUtilities;

public class ShowMessageDialog extends AlertDialog {
	/**
	 * Held only for callers; reset to null by both init() overloads and never read inside this
	 * class.
	 */
	private Object iTag;
	private TextView iTextView;
	private CheckBox iCheckBox;
	
	public ShowMessageDialog(Context context, String title, String caption, String check_box_caption, boolean check_box_status) {
		super(context);
		// The constructors that take a check box caption always make the checkbox visible, even if
		// the caption is null.
		init(caption, true, check_box_caption, check_box_status);
		if (title != null) setTitle(title);
		LogUtilities.show(this, "Class created");
	}

	public ShowMessageDialog(Context context, String title, Spanned caption, String check_box_caption, boolean check_box_status) {
		super(context);
		// A Spanned caption selects the init() overload that uses the large layout.
		init(caption, true, check_box_caption, check_box_status);
		if (title != null) setTitle(title);
		LogUtilities.show(this, "Class created");
	}

	public ShowMessageDialog(Context context, int title, int caption, int check_box_caption, boolean check_box_status) {
		// Each id of 0 becomes null: a null title is skipped, and a null checkbox caption keeps
		// the layout's own checkbox text.
		this(context, ((title == 0) ? null : context.getString(title)), ((caption == 0) ? null : context.getString(caption)), ((check_box_caption == 0) ? null :context.getString(check_box_caption)), check_box_status);
	}

	public ShowMessageDialog(Context context, String caption, String check_box_caption, boolean check_box_status) {
		this(context, null, caption, check_box_caption, check_box_status);
	}

	public ShowMessageDialog(Context context, Spanned caption, String check_box_caption, boolean check_box_status) {
		this(context, null, caption, check_box_caption, check_box_status);
	}

	public ShowMessageDialog(Context context, int caption, int check_box_caption, boolean check_box_status) {
		this(context, ((caption == 0) ? null : context.getString(caption)), ((check_box_caption == 0) ? null :context.getString(check_box_caption)), check_box_status);
	}
	
	public ShowMessageDialog(Context context, String caption, boolean check_box_status) {
		this(context, caption, null, check_box_status);
	}

	public ShowMessageDialog(Context context, Spanned caption, boolean check_box_status) {
		this(context, caption, null, check_box_status);
	}

	public ShowMessageDialog(Context context, int caption, boolean check_box_status) {
		this(context, ((caption == 0) ? null : context.getString(caption)), check_box_status);
	}
	
	public ShowMessageDialog(Context context, String title, String caption) {
		super(context);
		// These constructors hide the checkbox and leave it unchecked.
		init(caption, false, null, false);
		if (title != null) setTitle(title);
		LogUtilities.show(this, "Class created");
	}

	public ShowMessageDialog(Context context, String title, Spanned caption) {
		super(context);
		init(caption, false, null, false);
		if (title != null) setTitle(title);
		LogUtilities.show(this, "Class created");
	}

	public ShowMessageDialog(Context context, int title, int caption) {
		this(context, ((title == 0) ? null : context.getString(title)), ((caption == 0) ? null : context.getString(caption)));
	}

	public ShowMessageDialog(Context context, String caption) {
		this(context, null, caption);
	}

	public ShowMessageDialog(Context context, Spanned caption) {
		this(context, null, caption);
	}

	public ShowMessageDialog(Context context, int caption) {
		// With title 0 the int overload maps it to null, so the dialog has no title.
		this(context, 0, caption);
	}
	
	public void init(String caption, boolean dont_show_anymore_visible, String dont_show_anymore_caption, boolean doesnt_show_anymore_status) {
		iTag = null;
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.show_message_dialog, null, false);
        iTextView = v.findViewById(R.id.description);
        iTextView.setText(caption);
        iCheckBox = v.findViewById(R.id.checkbox);
        iCheckBox.setVisibility(dont_show_anymore_visible ? View.VISIBLE : View.GONE);
        // With a null caption the checkbox keeps whatever text the layout gives it.
        if (dont_show_anymore_caption != null) {
        	iCheckBox.setText(dont_show_anymore_caption);
        }
        iCheckBox.setChecked(doesnt_show_anymore_status);
        setView(v);
	}
	
	public void init(Spanned caption, boolean dont_show_anymore_visible, String dont_show_anymore_caption, boolean doesnt_show_anymore_status) {
		iTag = null;
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The large layout is the only difference from the String overload.
        View v = inflater.inflate(R.layout.show_message_dialog_large, null, false);
        iTextView = v.findViewById(R.id.description);
        iTextView.setText(caption);
        iCheckBox = v.findViewById(R.id.checkbox);
        iCheckBox.setVisibility(dont_show_anymore_visible ? View.VISIBLE : View.GONE);
        if (dont_show_anymore_caption != null) {
        	iCheckBox.setText(dont_show_anymore_caption);
        }
        iCheckBox.setChecked(doesnt_show_anymore_status);
        setView(v);
	}
	
	public boolean isNotShowAnymoreChecked() {
		return iCheckBox.isChecked();
	}
	
	public void setText(String text) {
		// Replaces the message with plain text, even when the dialog was built from a Spanned.
		iTextView.setText(text);
	}
	
	public void setTag(Object value) {
		iTag = value;
	}
	
	public Object getTag() {
		return iTag;
	}
	
	/**
	 * The message comes before the title here, and the title is set even when null. Passing a null
	 * click listener leaves the button's default behaviour, which closes the dialog and so reaches
	 * the dismiss listener.
	 */
	public static void show(Context context, String message, String title, String button, OnDismissListener on_dismiss_listener) {
		ShowMessageDialog dialog = new ShowMessageDialog(context, message);
		dialog.setTitle(title);
		dialog.setButton(AlertDialog.BUTTON_POSITIVE, button, (DialogInterface.OnClickListener) null);
		dialog.setOnDismissListener(on_dismiss_listener);
		dialog.show();
	}
}
