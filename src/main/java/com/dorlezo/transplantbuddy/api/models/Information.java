/*
 * Holds a page's title and content and parcels them as two strings, title first; the Parcel
 * constructor reads them back in that order, and no setter or other constructor here assigns them.
 */
package com.dorlezo.transplantbuddy.api.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Information page of /api/information/: a title for the More list and HTML content for
 * InfoActivity.
 */
public class Information implements Parcelable {
    private String title;
    private String content;

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.title);
        dest.writeString(this.content);
    }

    /**
     * Read order must match writeToParcel; swapping these two reads would put the content in the
     * title.
     */
    protected Information(Parcel in) {
        this.title = in.readString();
        this.content = in.readString();
    }

    public static final Creator<Information> CREATOR = new Creator<Information>() {
        @Override
        public Information createFromParcel(Parcel source) {
            return new Information(source);
        }

        @Override
        public Information[] newArray(int size) {
            return new Information[size];
        }
    };
}
