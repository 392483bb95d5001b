/*
 * Shared pagination fields for list responses: a count plus the JSON next and previous page URLs.
 */
package com.dorlezo.transplantbuddy.api.models;

import com.google.gson.annotations.SerializedName;

public abstract class PageResponse {
    public PageResponse() {}

    int count;
    @SerializedName("next") protected String nextPageUrl;
    @SerializedName("previous") String previousPageUrl;
}
