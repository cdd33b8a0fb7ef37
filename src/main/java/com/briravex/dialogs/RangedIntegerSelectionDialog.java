/*
 * Lets the user pick an integer from min to max in fixed steps on a SeekBar, with an optional
 * checkbox that can also disable the bar while checked. The SeekBar works in step counts from
 * zero, so init() and each listener convert between steps and values, and the current value is
 * shown in a text view next to it. Callers read the result with getProgress() and isChecked()
 * after the dialog closes.
 */
package com.briravex.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.briravex.recyclebin.R;
import com.briravex.utilities.LogUtilities;

public class RangedIntegerSelectionDialog extends AlertDialog implements CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {

	private int iMin;
	private int iMax;
	/**
	 * Must not be zero, since every conversion divides or multiplies by it.
	 */
	private int iStepSize;
	private SeekBar iSeekBar;
	private TextView iProgressView;
	private CheckBox iCheckBox;
	private boolean iDisableSeekBarIfCheckChecked;
	
	public RangedIntegerSelectionDialog(Context context, String title, String subtitle, String checkbox_text, boolean checkbox_checked, boolean disable_seekbar_if_checkbox_checked, int min, int value, int max, int increment_size) {
		super(context);
		init(title, subtitle, checkbox_text, checkbox_checked, disable_seekbar_if_checkbox_checked, min, value, max, increment_size);
		LogUtilities.show(this, "Class created");
	}

	public RangedIntegerSelectionDialog(Context context, String title, String subtitle, String checkbox_text, boolean checkbox_checked, boolean disable_seekbar_if_checkbox_checked, int min, int value, int max) {
		this(context, title, subtitle, checkbox_text, checkbox_checked, disable_seekbar_if_checkbox_checked, min, value, max, 1);
	}

	public RangedIntegerSelectionDialog(Context context, String title, String subtitle, int min, int value, int max, int increment_size) {
		this(context, title, subtitle, null, false, false, min, value, max, increment_size);
	}

	public RangedIntegerSelectionDialog(Context context, String title, String subtitle, int min, int value, int max) {
		this(context, title, subtitle, null, false, false, min, value, max);
	}
	
	public void init(String title, String subtitle, String checkbox_text, boolean checkbox_checked, boolean disable_seekbar_if_checkbox_checked, int min, int value, int max, int increment_size) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.ranged_integer_selection_dialog, null);
        setTitle(title);
        iCheckBox = v.findViewById(R.id.check);
        iCheckBox.setText(checkbox_text);
        iCheckBox.setChecked(checkbox_checked);
        // Passing null checkbox text hides the checkbox; its checked state is still set and is
        // still returned by isChecked().
        iCheckBox.setVisibility(checkbox_text == null ? View.GONE : View.VISIBLE);
        iCheckBox.setOnCheckedChangeListener(this);
        ((TextView) v.findViewById(R.id.subtitle)).setText(subtitle);
        v.findViewById(R.id.subtitle).setVisibility(subtitle == null ? View.GONE : View.VISIBLE);
        iDisableSeekBarIfCheckChecked = disable_seekbar_if_checkbox_checked;
        iMin = min;
        iMax = max;
        iStepSize = increment_size;
        iSeekBar = v.findViewById(R.id.seekbar);
        // Converts the range to steps with integer division. For example, min 10, max 50 and step
        // 5 give a bar maximum of 8.
        iSeekBar.setMax((iMax - iMin) / iStepSize);
        // A value between steps is rounded toward min: with min 10 and step 5, value 27 gives (27
        // - 10) / 5 = 3, which is shown as 10 + 3 * 5 = 25.
        iSeekBar.setProgress((value - iMin) / iStepSize);
        // The bar starts disabled only when the checkbox is visible, checked, and set to disable
        // it.
        iSeekBar.setEnabled((iCheckBox.getVisibility() == View.GONE) || (! iCheckBox.isChecked()) || (! iDisableSeekBarIfCheckChecked));
        iSeekBar.setOnSeekBarChangeListener(this);
        iProgressView = v.findViewById(R.id.value);
        iProgressView.setText(Integer.toString(iMin + (iSeekBar.getProgress() * iStepSize)));
        setView(v);
	}

	@Override
	public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
		iProgressView.setText(Integer.toString(iMin + (progress * iStepSize)));
	}

	@Override public void onStartTrackingTouch(SeekBar seekbar) {}
	@Override public void onStopTrackingTouch(SeekBar seekbar) {}
	
	@Override
	public void onCheckedChanged(CompoundButton checkbox, boolean checked) {
		// Without the disable option, toggling the checkbox leaves the bar as it is.
		if (iDisableSeekBarIfCheckChecked) iSeekBar.setEnabled(! checked);
	}
	
	public int getProgress() {
		// Maps the step count back to a value, so the result is always min plus a whole number of
		// steps.
		return iMin + (iSeekBar.getProgress() * iStepSize);
	}
	
	public boolean isChecked() {
		return iCheckBox.isChecked();
	}
}
