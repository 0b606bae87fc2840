/*
 * Gson type token for a JSonResult holding a List of DocumentDetails, used by DocumentsActivity to
 * fetch the document list, keeping that activity.
 */
package net.lanmenex;

import java.util.List;

import net.lanmenex.common.bean.DocumentDetails;
import net.lanmenex.common.json.JSonResult;

import com.google.gson.reflect.TypeToken;

/**
 * Response type of the document list call
 * */
class DocumentListCallback extends TypeToken<JSonResult<List<DocumentDetails>>> {
	final DocumentsActivity activity;

	DocumentListCallback(DocumentsActivity a) {
		this.activity = a;
	}
}
