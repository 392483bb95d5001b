/*
 * Shows a Compliance item as a card with its message, its compliance text and a network image
 * fetched through the shared Volley image loader. No tap listener is attached, even through
 * bindWithListener.
 */
package com.dorlezo.transplantbuddy.home.card_view.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.api.models.Compliance;
import com.dorlezo.transplantbuddy.home.card_view.items.HomeCardItem;
import com.dorlezo.transplantbuddy.volley.VolleySingleton;

public class ComplianceViewHolder extends HomeCardViewHolder {

    public static final int LAYOUT_ID = R.layout.card_compliance;

    private NetworkImageView imageView;
    private TextView tvCompliance, tvMessage;

    ComplianceViewHolder(View v) {
        super(v);
        tvCompliance = (TextView) v.findViewById(R.id.tvCompliance);
        tvMessage = (TextView) v.findViewById(com.dorlezo.transplantbuddy.R.id.tvMessage);
        imageView = (NetworkImageView) v.findViewById(R.id.imageView);
    }

    @Override
    public void bind(HomeCardItem item, Context context) {
        if (!(item instanceof Compliance)) {
            throw new IllegalArgumentException("item must be of type Compliance");
        }

        Compliance compliance = (Compliance) item;
        tvMessage.setText(compliance.getMessage());
        tvCompliance.setText(compliance.getComplianceString());
        // Unlike the article card, the image view is never hidden, and the URL is passed on as
        // given.
        imageView.setImageUrl(compliance.getImage(), VolleySingleton.getInstance(context).getImageLoader());
    }

    @Override
    public void bindWithListener(HomeCardItem item, Context context, View.OnClickListener listener) {
        // The passed listener is ignored.
        bind(item, context);
    }
}
