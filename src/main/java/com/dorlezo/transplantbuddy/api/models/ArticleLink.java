/*
 * Carries an article's title, text, URL and image so it can be shown as a home card item. As a
 * BaseModel it inherits the shared fields and parcels them ahead of its own four strings.
 */
package com.dorlezo.transplantbuddy.api.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.dorlezo.transplantbuddy.home.card_view.items.HomeCardItem;

/**
 * Model for an article link shown as a home card item.
 */
public class ArticleLink extends BaseModel implements HomeCardItem {
    String title;
    String text;
    String url;
    String image;

    /**
     * The implicit super call runs BaseModel's no-argument constructor, so a new link starts with
     * order 1, publish true, and no uid or id.
     */
    public ArticleLink(String title, String text, String url, String image) {
        this.title = title;
        this.text = text;
        this.url = url;
        this.image = image;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public String getUrl() {
        return url;
    }

    public String getImage() {
        return image;
    }

    /**
     * The title is the display text wherever the link becomes a string, and it is null if no title
     * was given.
     */
    @Override
    public String toString() {
        return title;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Base fields are written first and read first by the Parcel constructor; the four strings
        // follow in the same order in both places.
        super.writeToParcel(dest, flags);
        dest.writeString(this.title);
        dest.writeString(this.text);
        dest.writeString(this.url);
        dest.writeString(this.image);
    }

    protected ArticleLink(Parcel in) {
        super(in);
        this.title = in.readString();
        this.text = in.readString();
        this.url = in.readString();
        this.image = in.readString();
    }

    public static final Parcelable.Creator<ArticleLink> CREATOR = new Parcelable.Creator<ArticleLink>() {
        @Override
        public ArticleLink createFromParcel(Parcel source) {
            return new ArticleLink(source);
        }

        @Override
        public ArticleLink[] newArray(int size) {
            return new ArticleLink[size];
        }
    };
}
