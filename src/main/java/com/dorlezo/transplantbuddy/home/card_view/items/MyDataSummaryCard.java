/*
 * Describes one data-summary home card: its title, info text, icon, optional tendency and colour,
 * a graph identifier, and an Intent opened from the empty state. The icon Drawable is loaded on
 * first use and kept.
 */
package com.dorlezo.transplantbuddy.home.card_view.items;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

public class MyDataSummaryCard implements HomeCardItem {
    String title;
    String info;
    int icon;
    Float tendency;
    Intent intent;
    String graphIdentifier;
    Integer color;
    /**
     * Cache for getDrawable; it stays null until the first call.
     */
    private Drawable drawable = null;

    public MyDataSummaryCard(String title, String info, int icon, Float tendency, String graphIdentifier,
                             Integer color, Intent intent) {
        this.title = title;
        this.icon = icon;
        this.info = info;
        this.tendency = tendency;
        this.graphIdentifier = graphIdentifier;
        this.color = color;
        this.intent = intent;
    }

    /**
     * The first call loads the icon resource from the given Resources; later calls return the
     * cached Drawable even if different Resources are passed.
     */
    public Drawable getDrawable(Resources resources) {
        if (drawable == null) {
            drawable = resources.getDrawable(icon);
        }

        return drawable;
    }


    /**
     * Convenience constructor that leaves color null.
     */
    public MyDataSummaryCard(String title, String info, int icon, Float tendency, String graphIdentifier, Intent intent) {
        this(title, info, icon, tendency,graphIdentifier, null, intent);
    }


    /**
     * A context that is not an Activity needs FLAG_ACTIVITY_NEW_TASK to start an activity. The
     * flag is added to the stored intent itself and stays on it for later calls.
     */
    public void onEmptyClick(Context context) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Empty means info is exactly " - " (space, dash, space). info must be non-null or this
     * throws.
     */
    public boolean isEmpty() {
        return info.equals(" - ");
    }

    public CharSequence getDisplayTitle() {
        return title;
    }

    public int getIconResource() {
        return icon;
    }

    public String getInfo() {
        return info;
    }

    @Override
    public String toString() {
        return title;
    }

    public Float getTendency() {
        return tendency;
    }

    public Integer getColor() {
        return color;
    }

    public String getTitle() {
        return title;
    }

    public String getGraphIdentifier() {
        return graphIdentifier;
    }
}
