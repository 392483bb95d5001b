/*
 * Parcelable description of a data source: a display name, a required slug, and an optional
 * OAuthToken whose presence means the source is linked. It travels between activities inside
 * intents. setToken accepts only a token whose service equals the slug.
 */
package com.dorlezo.transplantbuddy.settings.data_sources;

import android.os.Parcel;
import android.os.Parcelable;

import com.dorlezo.transplantbuddy.api.models.OAuthToken;

public class Service implements Parcelable {
    final String name;
    final String slug;
    OAuthToken token;

    public Service(String name, String slug) {
        // The slug is used in API URLs and to match tokens in setToken, so it may not be null.
        if (slug == null) {
            throw new NullPointerException("Service slug must not be null");
        }
        this.name = name;
        this.slug = slug;
    }

    /**
     * Reads name, slug and token in the same order writeToParcel writes them; changing one order
     * without the other corrupts the fields.
     */
    protected Service(Parcel in) {
        name = in.readString();
        slug = in.readString();
        token = in.readParcelable(OAuthToken.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(slug);
        dest.writeParcelable(token, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Service> CREATOR = new Creator<Service>() {
        @Override
        public Service createFromParcel(Parcel in) {
            return new Service(in);
        }

        @Override
        public Service[] newArray(int size) {
            return new Service[size];
        }
    };

    public String getName() {
        return name;
    }

    public String getSlug() {
        return slug;
    }

    public boolean isLinked() {
        return token != null;
    }

    public OAuthToken getToken() {
        return token;
    }

    public void setToken(OAuthToken token) {
        // Rejects a token whose service is not this slug: a token for "abc" given to a Service
        // with slug "xyz" throws. A null token throws NullPointerException on getService.
        if (!slug.equals(token.getService())) {
            throw new IllegalArgumentException(String.format("%s is not a %s auth token", token, name));
        }
        this.token = token;
    }

    @Override
    public String toString() {
        return name;
    }
}
