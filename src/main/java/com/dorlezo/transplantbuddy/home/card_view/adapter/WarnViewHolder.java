/*
 * Shows a warning card whose text is the need-profile-information string filled in with the item's
 * property. bindWithListener makes the whole card clickable through the adapter's listener.
 */
package com.dorlezo.transplantbuddy.home.card_view.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.home.card_view.items.HomeCardItem;
import com.dorlezo.transplantbuddy.home.card_view.items.WarnCard;

public class WarnViewHolder extends HomeCardViewHolder {

    public static final int LAYOUT_ID = R.layout.card_warn;

    private TextView tvInfo;
    private View root;

    WarnViewHolder(View root) {
        super(root);
        this.root = root;
        tvInfo = (TextView) root.findViewById(R.id.tvInfo);
    }

    @Override
    public void bind(HomeCardItem item, Context context) {
        if (!(item instanceof WarnCard)) {
            throw new IllegalArgumentException("item must be of type WarnCard");
        }
        WarnCard warnCard = (WarnCard) item;
        // The localized string is used as a format pattern with the property as its argument.
        // Items of any other type are rejected above.
        tvInfo.setText(String.format(context.getString(R.string.need_profile_information), warnCard.getProperty()));
    }

    @Override
    public void bindWithListener(HomeCardItem item, Context context, View.OnClickListener listener) {
        bind(item, context);
        root.setOnClickListener(listener);
    }
}
