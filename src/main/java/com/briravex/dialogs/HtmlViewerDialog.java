/*
 * Shows a dialog whose content is a WebView that starts loading the given URL as soon as the
 * dialog is built, before it is shown.
 */
package com.briravex.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;

import com.briravex.recyclebin.R;
import com.briravex.utilities.LogUtilities;

public class HtmlViewerDialog extends AlertDialog {

	public HtmlViewerDialog(Context context, String url) {
		super(context);
		init(url);
		LogUtilities.show(this, "Class created");
	}

	public void init(String url) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.html_viewer, null, false);
        ((WebView) v.findViewById(R.id.web_view)).loadUrl(url);
        setView(v);
	}
	
}
