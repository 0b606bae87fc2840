/*
 * Shows the static about page: sets the info layout, the default toolbar and the about title.
 */
package net.lanmenex;

import android.os.Bundle;

public class InfoActivity extends BaseActivity {

	private final String tag = getClass().getName();

	@Override
	protected int getTitleResId() {
		return R.string.page_title_about;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info);
		setupDefaultToolbar();
	}

}
