/*
 * Holds OAuth request and access credentials for an external data service named by the service
 * string, with constants for vitadock, withings and fitbit. Gson maps the snake_case token fields
 * through SerializedName, and the object can be passed between components as a Parcelable. Once an
 * id is present, getUrl builds this token's endpoint under the data-sources tokens API.
 */
package com.dorlezo.transplantbuddy.api.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.dorlezo.transplantbuddy.api.ApiConstants;

public class OAuthToken extends BaseModel {

    /**
     * Both factory methods delegate to the protected Parcel constructor, which must stay in step
     * with writeToParcel.
     */
    public static final Parcelable.Creator<OAuthToken> CREATOR = new Parcelable.Creator<OAuthToken>() {
        public OAuthToken createFromParcel(Parcel parcel) { return new OAuthToken(parcel); }
        public OAuthToken[] newArray(int i) { return new OAuthToken[i]; }
    };

    public final static String SERVICE_VITADOCK = "vitadock";
    public final static String SERVICE_WITHINGS = "withings";
    public final static String SERVICE_FITBIT = "fitbit";

    String service;
    String token;
    String verifier;
    @SerializedName("oauth_token") String oauthToken;
    @SerializedName("oauth_secret") String oauthSecret;
    @SerializedName("access_token") String accessToken;
    @SerializedName("access_secret") String accessSecret;
    @SerializedName("oauth_user") String oauthUserId;

    /**
     * Sets only this class's fields; base fields, including id, come from the implicit no-argument
     * BaseModel constructor, and getUrl throws while id is null.
     */
    public OAuthToken(String service, String token, String verifier, String oauthToken,
                      String oauthSecret, String accessToken, String accessSecret, String oauthUserId) {
        this.service = service;
        this.token = token;
        this.verifier = verifier;
        this.oauthToken = oauthToken;
        this.oauthSecret = oauthSecret;
        this.accessToken = accessToken;
        this.accessSecret = accessSecret;
        this.oauthUserId = oauthUserId;
    }

    /**
     * Reads the base fields via super, then the eight strings in the order writeToParcel writes
     * them; changing one side alone shifts every later field.
     */
    protected OAuthToken(Parcel in) {
        super(in);
        this.service = in.readString();
        this.token = in.readString();
        this.verifier = in.readString();
        this.oauthToken = in.readString();
        this.oauthSecret = in.readString();
        this.accessToken = in.readString();
        this.accessSecret = in.readString();
        this.oauthUserId = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.service);
        dest.writeString(this.token);
        dest.writeString(this.verifier);
        dest.writeString(this.oauthToken);
        dest.writeString(this.oauthSecret);
        dest.writeString(this.accessToken);
        dest.writeString(this.accessSecret);
        dest.writeString(this.oauthUserId);
    }

    public String getService() {
        return service;
    }

    public String getToken() {
        return token;
    }

    public String getVerifier() {
        return verifier;
    }

    /**
     * Requires an id; for example, id 42 yields DATA_SOURCES_TOKENS_API followed by "42/".
     */
    public String getUrl() {
        if (this.id == null) {
            throw new IllegalStateException("Cannot get url for object with no id");
        }
        String BASE_URL = ApiConstants.DATA_SOURCES_TOKENS_API;
        return String.format("%s%d/", BASE_URL, this.id);
    }

    public void setVerifier(String verifier) {
        this.verifier = verifier;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setOauthUserId(String oauthUserId) {
        this.oauthUserId = oauthUserId;
    }

    /**
     * Authenticated only when both the access token and the access secret are non-null;
     * oauthToken, oauthSecret and verifier play no part.
     */
    public boolean isAuthenticated() {
        return  this.accessToken != null
                && this.accessSecret != null;
    }

    /**
     * Returns the service name, which is null if none was set.
     */
    public String toString() {
        return getService();
    }

    public static String getServiceWithings() {
        return SERVICE_WITHINGS;
    }

    public int describeContents() {
        return 0;
    }
}
