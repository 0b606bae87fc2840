/*
 * Fills a document row from a DocumentDetails, setting the file name, the optional note and the
 * formatted event date, using the owning DocumentsActivity's date format and string resources.
 */
package net.lanmenex;

import app.ui2.ViewBinder;

import android.view.View;
import android.widget.TextView;

import net.lanmenex.common.bean.DocumentDetails;
import net.lanmenex.common.util.StringUtil;

class DocumentRowBinder implements ViewBinder {

	final DocumentsActivity activity;

	DocumentRowBinder(DocumentsActivity a) {
		this.activity = a;
	}

	@Override
	public void bind(View view, Object data) {
		// The data object must be a DocumentDetails, or the cast throws ClassCastException.
		DocumentDetails d = (DocumentDetails) data;
		bindDocumentView(view, d);
	}

	/**
	 * get the documentDetails
	 * for the documentName display event
	 * set the textViewContent connected to the document name*/
	public void bindDocumentView(View view, DocumentDetails d) {
		TextView documentName = view.findViewById(R.id.document_name);
		documentName.setText(d.getFileName());

		TextView t = view.findViewById(R.id.event_name);
		// An empty note hides the view with GONE so it takes no space, and the other branch sets
		// VISIBLE again, so each branch sets visibility itself.
		if (StringUtil.isEmpty(d.getNote())) {
			t.setVisibility(View.GONE);

		} else {
			t.setVisibility(View.VISIBLE);
			t.setText(d.getNote());
		}

		t = view.findViewById(R.id.document_date);
		if (d.getEventDate() == null) {
			t.setText("");
		} else {
			// The date goes through the activity's dateFormat, built with the pattern d MMM yyyy,
			// into the document_date string resource.
			t.setText(activity.getString(R.string.document_date,
					activity.dateFormat.format(d.getEventDate())));
		}
	}
}
