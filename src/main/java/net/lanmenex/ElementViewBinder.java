/*
 * Fills one home menu card row from a MenuEntry for the list adapter that HomeMenuActivity builds.
 * The card colour, text colour and icon depend on whether the entry is visible and, for the
 * commitments entry, on whether the user aggregation reports a commitment to sign. Only visible
 * entries get a click listener, which starts the entry's target activity through the home
 * activity.
 */
package net.lanmenex;

import app.ui2.MenuEntry;
import app.ui2.MenuItemType;
import app.ui2.ViewBinder;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.material.card.MaterialCardView;

import net.lanmenex.common.bean.UserAggregation;

class ElementViewBinder implements ViewBinder {
	final HomeMenuActivity homeActivity;
	final UserAggregation aggregation;
	ElementViewBinder(HomeMenuActivity homeActivity, UserAggregation userAgg) {
		this.homeActivity = homeActivity;
		this.aggregation = userAgg;
	}

	/**
	 * Starts the activity targeted by the menu element.
	 */
	private void launchElement(MenuEntry element, View view) {
		Context context = homeActivity.getApplicationContext();
		// The Intent is built with the application context but started from the home activity, so
		// the new screen opens in the activity's own task.
		Intent startElement = new Intent(context, element.getTarget());
		homeActivity.startActivity(startElement);
	}

	@Override
	public void bind(View view, Object o) {
		bindElement(view, (MenuEntry)o);
	}

	public void bindElement(View row, MenuEntry elem) {
		MaterialCardView cardView = row.findViewById(R.id.card_view);
		TextView textView = row.findViewById(R.id.text_view);
		ImageView imageView = row.findViewById(R.id.image_view);
		Drawable newDrawable = ResourcesCompat.getDrawable(homeActivity.getResources(), elem.getIconId(), homeActivity.getTheme());

		// The commitments entry turns red and shows the alert icon while a commitment is waiting
		// to be signed, and this branch takes precedence over the visible colouring; whether the
		// row can be clicked still depends only on isVisible below.
		boolean pendingCommitment = elem.getType() == MenuItemType.CommitmentsElement && aggregation.hasCommitmentToSign();

		if (pendingCommitment) {
			cardView.setCardBackgroundColor(homeActivity.getResources().getColor(R.color.btn_error));
			textView.setTextColor(homeActivity.getResources().getColor(R.color.outside));
			newDrawable = ResourcesCompat.getDrawable(homeActivity.getResources(), R.drawable.ic_contract_alert, homeActivity.getTheme());
		} else if (elem.isVisible()) {
			cardView.setCardBackgroundColor(homeActivity.getResources().getColor(R.color.btn_default));
			textView.setTextColor(homeActivity.getResources().getColor(R.color.outside));
		} else {
			// A hidden entry takes the theme's page background colour for both the card and its
			// text, so the card blends into the page and its title cannot be read.
			TypedValue color = new TypedValue();
			homeActivity.getTheme().resolveAttribute(R.attr.page_bg_color, color, true);
			cardView.setCardBackgroundColor(color.data);
			textView.setTextColor(color.data);
		}

		// Colouring is already settled above, so this step only decides the icon tint and the
		// click listener; a hidden entry gets a transparent tint, which removes its icon, and gets
		// no listener.
		if (!elem.isVisible()) {
			imageView.setColorFilter(ContextCompat.getColor(homeActivity, R.color.transparent), PorterDuff.Mode.SRC_IN);
		} else {
			imageView.setColorFilter(Color.argb(255, 255, 255, 255));
			row.setOnClickListener((view) -> launchElement(elem, view));
		}
		imageView.setImageDrawable(newDrawable);
		textView.setText(elem.getTitleId());

	}
}
