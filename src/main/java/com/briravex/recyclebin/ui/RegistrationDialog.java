/*
 * Builds a registration prompt with a spinner of accounts taken from Main and a text field for a
 * key. Every edit and spinner selection rechecks the input, and the positive button is enabled
 * only while the key is non-empty and, when accounts exist, one is selected. After show, the
 * positive button's click goes to this dialog's own onClick, which passes it to the stored
 * positive listener. The soft keyboard is forced open on show and hidden on dismiss.
 */
package com.briravex.recyclebin.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;

import com.briravex.recyclebin.Main;
import com.briravex.recyclebin.R;
import com.briravex.utilities.EnhancedSpinnerAdapter;
import com.briravex.utilities.LogUtilities;

public class RegistrationDialog extends AlertDialog implements TextWatcher, AdapterView.OnItemSelectedListener, View.OnClickListener {
    private DialogInterface.OnClickListener iButtonPositiveListener = null;
    private String[] iAccounts;
    private Spinner iSpinner;
    private EditText iEditText;

    public RegistrationDialog(Context context) {
        super(context);
        init();
        LogUtilities.show(this, "Class created");
    }

    /**
     * Called from the constructor, so the layout and listeners exist before any show.
     */
    public void init() {
        View sub_view = ((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.registration_dialog, null, false);

        iAccounts = Main.getInstance().getRegistrationAvailableAccounts();
        iSpinner = (Spinner)sub_view.findViewById(R.id.spinner);
        iSpinner.setAdapter(new EnhancedSpinnerAdapter(getContext(), iAccounts));
        iSpinner.setOnItemSelectedListener(this);
        iEditText = (EditText)sub_view.findViewById(R.id.text);
        iEditText.addTextChangedListener(this);
        setView(sub_view);
    }

    public String getAccount() {
        // The spinner position indexes iAccounts directly; with no accounts there is nothing to
        // choose and null is returned.
        return ((iAccounts.length>0)?iAccounts[iSpinner.getSelectedItemPosition()]:null);
    }

    public String getKey() {
        return iEditText.getText().toString();
    }

    @Override
    public void show() {
        super.show();
        // getButton only returns a button once the dialog has been shown. Replacing its click
        // listener means the dialog is not closed automatically, so the positive listener decides
        // when to dismiss.
        getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(RegistrationDialog.this);
        // Sets the starting button state; with the text field still empty the button starts
        // disabled.
        onIntroducedDataChanged();
        iEditText.requestFocus();
        InputMethodManager input_method_manager = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        input_method_manager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    @Override
    public void dismiss() {
        InputMethodManager input_method_manager = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        input_method_manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        super.dismiss();
    }

    /**
     * Keeps the positive listener so onClick can call it; calls that pass String text resolve to
     * this method.
     */
    public void setButton(int which, String text, DialogInterface.OnClickListener listener) {
        if (which == BUTTON_POSITIVE) iButtonPositiveListener = listener;
        super.setButton(which, text, listener);
    }

    @Override
    public void onClick(View view) {
        // With no positive listener the button just closes the dialog.
        if (iButtonPositiveListener != null) iButtonPositiveListener.onClick(RegistrationDialog.this, BUTTON_POSITIVE);
        else dismiss();
    }

    private void onIntroducedDataChanged() {
        boolean enabled = true;
        // With three accounts, position 0 selected and key "abc", both checks pass and the button
        // is enabled; clearing the key disables it again.
        enabled &= ((iAccounts.length == 0) || (iSpinner.getSelectedItemPosition() >= 0));
        enabled &= (iEditText.getText().toString().length() > 0);
        getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(enabled);
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) { }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        onIntroducedDataChanged();
    }

    @Override
    public void afterTextChanged(Editable editable) { }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        onIntroducedDataChanged();
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) { }

}
