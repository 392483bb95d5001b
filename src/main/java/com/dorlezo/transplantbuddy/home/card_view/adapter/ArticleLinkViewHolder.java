/*
 * Renders an ArticleLink as a card with a title, an optional image fetched through the shared
 * Volley image loader, and an optional description. The image or description is hidden when the
 * item lacks it. Taps on the whole card go to the listener passed to bindWithListener.
 */
package com.dorlezo.transplantbuddy.home.card_view.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.api.models.ArticleLink;
import com.dorlezo.transplantbuddy.home.card_view.items.HomeCardItem;
import com.dorlezo.transplantbuddy.volley.VolleySingleton;

public class ArticleLinkViewHolder extends HomeCardViewHolder {

    public static final int LAYOUT_ID = R.layout.card_article;

    private View root;
    private TextView tvTitle, tvDescription;
    private NetworkImageView ivStory;

    public ArticleLinkViewHolder(View v) {
        super(v);
        root = v;
        ivStory = (NetworkImageView) v.findViewById(R.id.ivStory);
        tvTitle = (TextView) v.findViewById(com.dorlezo.transplantbuddy.R.id.tvTitle);
        tvDescription = (TextView) v.findViewById(com.dorlezo.transplantbuddy.R.id.tvDescription);
    }

    @Override
    public void bind(HomeCardItem item, Context context) {
        if (!(item instanceof ArticleLink)) {
            throw new IllegalArgumentException("item must be of type ArticleLink");
        }

        ArticleLink articleLink = (ArticleLink) item;
        tvTitle.setText(articleLink.getTitle());
        // Visibility is set in both branches because the holder is reused, so a view hidden for
        // one article must be shown again for the next.
        if (articleLink.getImage() == null) {
            ivStory.setVisibility(View.GONE);
        } else {
            ivStory.setVisibility(View.VISIBLE);
            ivStory.setImageUrl(articleLink.getImage(), VolleySingleton.getInstance(context).getImageLoader());
        }

        // TextUtils.isEmpty treats null and the empty string alike, so either one hides the
        // description.
        if (TextUtils.isEmpty(articleLink.getText())) {
            tvDescription.setVisibility(View.GONE);
        } else {
            tvDescription.setVisibility(View.VISIBLE);
            tvDescription.setText(articleLink.getText());
        }
    }

    @Override
    public void bindWithListener(HomeCardItem item, Context context, View.OnClickListener listener) {
        bind(item, context);
        // The listener is attached to the whole card after binding.
        root.setOnClickListener(listener);
    }
}
