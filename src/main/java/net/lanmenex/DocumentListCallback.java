package net.lanmenex;

import java.util.List;

import net.lanmenex.common.bean.DocumentDetails;
import net.lanmenex.common.json.JSonResult;

import json.JsonCallback;

/**
 * Response type of the document list call
 * */
class DocumentListCallback extends JsonCallback<JSonResult<List<DocumentDetails>>> {
	final DocumentsActivity activity;

	DocumentListCallback(DocumentsActivity a) {
		this.activity = a;
	}
}
