/*
 * Binds a summary card: its title, info text, info color, title icon and a trend arrow, all taken
 * from the item. The default info color is read from the layout once in the constructor, before
 * any bind changes the text color. This lets each later bind of an item without its own color
 * restore that default. bindWithListener binds first and then makes the whole card clickable.
 */
package com.dorlezo.transplantbuddy.home.card_view.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.home.card_view.items.HomeCardItem;
import com.dorlezo.transplantbuddy.home.card_view.items.MyDataSummaryCard;

/**
 * An information card showing the title and description of a {@link MyDataSummaryCard}
 */
public class InfoViewHolder extends HomeCardViewHolder {
	
	public static final int LAYOUT_ID = R.layout.card_info;
	
	private TextView tvInfo;
	private int defaultInfoColor;
	private TextView tvCardTitle;
	private View root;
	
	InfoViewHolder(View root) {
		super(root);
		this.root = root;
		tvCardTitle = root.findViewById(R.id.tvTitle);
		tvInfo = root.findViewById(R.id.tvInfo);
		defaultInfoColor = tvInfo.getTextColors().getDefaultColor();
	}
	
	@Override
	public void bind(HomeCardItem item, Context context) {
		if (!(item instanceof MyDataSummaryCard)) {
			throw new IllegalArgumentException("item must be of type MyDataSummaryCard");
		}
		MyDataSummaryCard myItem = (MyDataSummaryCard) item;
		tvCardTitle.setText(myItem.getDisplayTitle());
		tvInfo.setText(myItem.getInfo());

		// set color
		Drawable icon = myItem.getDrawable(root.getResources());
		// With no item color, the text falls back to the TextView's default color from the layout.
		int contentColor = myItem.getColor() == null ? defaultInfoColor : myItem.getColor();
        tvInfo.setTextColor(contentColor);

		// Set drawable icon
		tvCardTitle.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);

		// Show tendency
		Float tendency = myItem.getTendency();
		// The sign of the tendency picks the arrow: 0 gives right, -0.3 gives down and 2.5 gives
		// up. Null removes any arrow that a recycled holder may still show from its previous item.
		if (tendency != null) {
			if (tendency == 0) {
                tvInfo.setCompoundDrawablesWithIntrinsicBounds(R.drawable.arrow_right, 0, 0, 0);
			} else if (tendency < 0){
                tvInfo.setCompoundDrawablesWithIntrinsicBounds(R.drawable.arrow_down, 0, 0, 0);
			} else {
                tvInfo.setCompoundDrawablesWithIntrinsicBounds(R.drawable.arrow_up, 0, 0, 0);
			}
		} else {
            tvInfo.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}
	}
	
	@Override
	public void bindWithListener(HomeCardItem item, Context context, View.OnClickListener listener) {
		bind(item, context);
		root.setOnClickListener(listener);
	}
}
