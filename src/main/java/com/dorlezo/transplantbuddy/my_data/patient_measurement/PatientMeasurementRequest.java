/*
 * Builds the query URL for the patient measurement endpoint from optional date and field filters,
 * then passes it with the token and the array response type to AuthRequest. The constructor is the
 * only caller shown; buildUrl is public and static, so it can also be used on its own.
 */
package com.dorlezo.transplantbuddy.my_data.patient_measurement;

import com.android.volley.Response;
import com.dorlezo.transplantbuddy.api.ApiConstants;
import com.dorlezo.transplantbuddy.api.models.patient_measurement.PatientMeasurement;
import com.dorlezo.transplantbuddy.volley.AuthRequest;

import java.util.Date;

public class PatientMeasurementRequest extends AuthRequest<PatientMeasurement[]> {

    private static final String FILTER_FROM_DATE = "from_date=";
    private static final String FILTER_DATE = "date=";
    private static final String FILTER_FIELD = "field=";
    private static final char ARG_PREFIX = '?';
    private static final char ARG_AND = '&';

    public PatientMeasurementRequest(String token,
                                     Response.Listener<PatientMeasurement[]> listener,
                                     Response.ErrorListener errorListener,
                                     Date fromDate,
                                     Date date,
                                     String[] fields) {

        // buildUrl is static, so Java allows it as a super(...) argument before the instance
        // exists.
        super(buildUrl(fromDate, date, fields), token, PatientMeasurement[].class, listener, errorListener);
    }

    /**
     * Every added filter is followed by '&', so the result always ends in '?' or '&'. With
     * fromDate set, date null and fields {"a","b"}, it gives API +
     * "?from_date=<formatted>&field=a&field=b&". With all three null, it is just API + "?".
     */
    public static String buildUrl(Date fromDate, Date date, String[] fields) {
        // Filter Parameters
        StringBuilder parameters = new StringBuilder(162);

        parameters.append(ApiConstants.PATIENT_MEASUREMENT_API);
        parameters.append(ARG_PREFIX);

        if (fromDate != null) {
            parameters.append(FILTER_FROM_DATE);
            parameters.append(ApiConstants.DATE_FORMATTER.format(fromDate));
            parameters.append(ARG_AND);
        }

        if (date != null) {
            parameters.append(FILTER_DATE);
            parameters.append(ApiConstants.DATE_FORMATTER.format(date));
            parameters.append(ARG_AND);
        }

        // A null array adds nothing, the same as an empty one. Field names are appended exactly as
        // given.
        if (fields != null) {
            for (String field : fields) {
                parameters.append(FILTER_FIELD);
                parameters.append(field);
                parameters.append(ARG_AND);
            }
        }

        return parameters.toString();
    }
}
