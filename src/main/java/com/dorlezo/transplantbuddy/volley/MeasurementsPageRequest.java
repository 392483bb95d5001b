/*
 * Builds the authorised GET for one page of patient measurements, either from a page size with an
 * optional order field, start date and field list, or from a ready next-page URL. Each constructor
 * ends in AuthRequest, which adds the token header and keeps the method GET.
 */
package com.dorlezo.transplantbuddy.volley;

import com.android.volley.Response;
import com.dorlezo.transplantbuddy.api.ApiConstants;

import java.util.Date;

/**
 * One page of the patient's measurements. The first page is
 * PATIENT_MEASUREMENT_API?page_size=N[&amp;ordering=-orderBy][&amp;from_date=yyyy-MM-dd]&amp;field=a&amp;field=b...
 * (newest first when an order field is given); later pages use the "next" URL of the previous page
 * as it is.
 */
public class MeasurementsPageRequest<T> extends AuthRequest<T> {

    public MeasurementsPageRequest(String token, Class<T> clazz, Response.Listener<T> listener,
                                   Response.ErrorListener errorListener, int pageSize, String[] measurements) {
        // Null for orderBy and since leaves the ordering and from_date parameters out of the URL.
        this(token, clazz, listener, errorListener, pageSize, null, null, measurements);
    }

    public MeasurementsPageRequest(String token, Class<T> clazz, Response.Listener<T> listener,
                                   Response.ErrorListener errorListener, int pageSize, String orderBy,
                                   Date since, String[] measurements) {
        // buildUrl is static so it can run inside the super call; e.g. pageSize 20, orderBy
        // "date", no date and fields {"weight", "pulse"} give the API path plus
        // "?page_size=20&ordering=-date&field=weight&field=pulse".
        super(buildUrl(pageSize, orderBy, since, measurements), token, clazz, listener, errorListener);
    }

    public MeasurementsPageRequest(String nextPageUrl, String token, Class<T> clazz,
                                   Response.Listener<T> listener, Response.ErrorListener errorListener) {
        // The given URL is used as it stands; no page size or field parameters are added to it.
        super(nextPageUrl, token, clazz, listener, errorListener);
    }

    static String buildUrl(int pageSize, String orderBy, Date since, String[] measurements) {
        StringBuilder url = new StringBuilder(ApiConstants.PATIENT_MEASUREMENT_API)
                .append("?page_size=").append(pageSize);
        if (orderBy != null) {
            url.append("&ordering=-").append(orderBy);
        }
        if (since != null) {
            url.append("&from_date=").append(ApiConstants.DATE_FORMATTER.format(since));
        }
        // Null and an empty array both add no field parameter; each name is appended as given, in
        // array order.
        if (measurements != null) {
            for (String field : measurements) {
                url.append("&field=").append(field);
            }
        }
        return url.toString();
    }
}
