// Stand-in for the old Google Places API (com.google.android.gms.location.places): not served by any registry here.
package com.google.android.gms.location.places;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.CharacterStyle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.IAccountAccessor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Places from the platform geocoder, in place of the Places host. GEO_DATA_API is a real Play
 * services Api whose client lives in this process and binds to no service (no sign-in, no Play
 * services app), so connecting it succeeds. Places that the geocoder finds join an in-memory table,
 * so getPlaceById resolves every id that autocomplete gave.
 */
public final class Places {

    /**
     * Answers Places look-ups from the platform Geocoder in this process, not from the Places
     * service. GEO_DATA_API builds a LocalClient that reports success without binding, and
     * GeoDataApi hands back already completed PendingResults. Autocomplete writes each geocoded
     * address that has coordinates into the static PLACES table, and getPlaceById only reads that
     * table, so a place id resolves only after an earlier autocomplete call in this process
     * produced it.
     */
    public static final Api<Api.ApiOptions.NoOptions> GEO_DATA_API = new Api<>("Places.GEO_DATA_API",
            new Api.AbstractClientBuilder<LocalClient, Api.ApiOptions.NoOptions>() {
                @Override
                public LocalClient buildClient(Context context, Looper looper, ClientSettings settings,
                        Api.ApiOptions.NoOptions options, GoogleApiClient.ConnectionCallbacks callbacks,
                        GoogleApiClient.OnConnectionFailedListener failedListener) {
                    return new LocalClient(context, looper, callbacks);
                }
            }, new Api.ClientKey<LocalClient>());

    public static final GeoDataApi GeoDataApi = new GeocoderDataApi();

    private static final int MAX_PREDICTIONS = 5;
    private static final long GEOCODER_TIMEOUT_SECONDS = 20;
    /** The places known by id: those the geocoder found. */
    private static final Map<String, KnownPlace> PLACES = new ConcurrentHashMap<>();

    private Places() {
    }

    private static final class GeocoderDataApi implements GeoDataApi {

        @Override
        public PendingResult<PlaceBuffer> getPlaceById(GoogleApiClient client, String... placeIds) {
            List<Place> places = new ArrayList<>();
            for (String id : placeIds) {
                KnownPlace place = PLACES.get(id);
                if (place != null) {
                    places.add(place);
                }
            }
            // Ids not in the table are dropped and the status is still success, so the buffer can
            // hold fewer places than ids were asked for; the real API looks each id up with the
            // Places service.
            return PendingResults.immediatePendingResult(new PlaceBuffer(Status.RESULT_SUCCESS, places));
        }

        /** Known places whose text contains the query come first, then the geocoder's. */
        @Override
        public PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(GoogleApiClient client,
                String query, LatLngBounds bounds) {
            Map<String, AutocompletePrediction> predictions = new LinkedHashMap<>();
            for (KnownPlace place : PLACES.values()) {
                if (place.fullText.toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT))
                        && (bounds == null || bounds.contains(place.latLng))) {
                    predictions.put(place.id, new Prediction(place, query));
                }
            }
            Status status = Status.RESULT_SUCCESS;
            try {
                for (Address address : Geocoder.isPresent() ? geocode(client.getContext(), query, bounds)
                        : Collections.<Address>emptyList()) {
                    if (address.hasLatitude() && address.hasLongitude()) {
                        KnownPlace place = new KnownPlace(address, query);
                        PLACES.put(place.id, place);
                        predictions.put(place.id, new Prediction(place, query));
                    }
                }
            } catch (IOException | IllegalArgumentException e) {
                status = new Status(CommonStatusCodes.NETWORK_ERROR, e.getMessage());
            }
            List<AutocompletePrediction> list = new ArrayList<>(predictions.values());
            // Table matches are queued ahead of geocoder results, so with five or more stored
            // matches no new geocoder address is returned, although each one is still added to
            // PLACES.
            return PendingResults.immediatePendingResult(new AutocompletePredictionBuffer(status,
                    list.subList(0, Math.min(list.size(), MAX_PREDICTIONS))));
        }

        /** Asks the platform geocoder, through its listener form where there is one (API 33). */
        private static List<Address> geocode(Context context, String query, LatLngBounds bounds) throws IOException {
            Geocoder geocoder = new Geocoder(context);
            if (Build.VERSION.SDK_INT < 33) {
                List<Address> found = bounds == null ? geocoder.getFromLocationName(query, MAX_PREDICTIONS)
                        : geocoder.getFromLocationName(query, MAX_PREDICTIONS, bounds.southwest.latitude,
                                bounds.southwest.longitude, bounds.northeast.latitude, bounds.northeast.longitude);
                return found != null ? found : Collections.<Address>emptyList();
            }
            final List<List<Address>> found = new ArrayList<>();
            final String[] error = {null};
            final CountDownLatch done = new CountDownLatch(1);
            Geocoder.GeocodeListener listener = new Geocoder.GeocodeListener() {
                @Override
                public void onGeocode(List<Address> addresses) {
                    found.add(addresses);
                    done.countDown();
                }

                @Override
                public void onError(String errorMessage) {
                    error[0] = errorMessage != null ? errorMessage : "Geocoder failed";
                    done.countDown();
                }
            };
            if (bounds == null) {
                geocoder.getFromLocationName(query, MAX_PREDICTIONS, listener);
            } else {
                geocoder.getFromLocationName(query, MAX_PREDICTIONS, bounds.southwest.latitude,
                        bounds.southwest.longitude, bounds.northeast.latitude, bounds.northeast.longitude, listener);
            }
            try {
                if (!done.await(GEOCODER_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                    throw new IOException("Geocoder timed out");
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException(e);
            }
            if (error[0] != null) {
                throw new IOException(error[0]);
            }
            return found.get(0);
        }
    }

    private static final class KnownPlace implements Place {

        final String id;
        final String fullText;
        final LatLng latLng;

        /** The same coordinates give the same id. */
        KnownPlace(String fullText, LatLng latLng) {
            // Unlike the opaque ids of the real service, the id here is the coordinates to six
            // decimals: latitude 48.8584 and longitude 2.2945 give "48.858400,2.294500".
            id = String.format(Locale.ROOT, "%.6f,%.6f", latLng.latitude, latLng.longitude);
            this.fullText = fullText;
            this.latLng = latLng;
        }

        KnownPlace(Address address, String query) {
            this(describe(address, query), new LatLng(address.getLatitude(), address.getLongitude()));
        }

        private static String describe(Address address, String query) {
            List<String> lines = new ArrayList<>();
            for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                lines.add(address.getAddressLine(i));
            }
            return !lines.isEmpty() ? TextUtils.join(", ", lines)
                    : address.getFeatureName() != null ? address.getFeatureName() : query;
        }

        @Override
        public LatLng getLatLng() {
            return latLng;
        }
    }

    private static final class Prediction implements AutocompletePrediction {

        private final KnownPlace place;
        private final String query;

        Prediction(KnownPlace place, String query) {
            this.place = place;
            this.query = query;
        }

        @Override
        public String getPlaceId() {
            return place.id;
        }

        @Override
        public AutocompletePrediction freeze() {
            // It holds its own data rather than a view into the buffer.
            return this;
        }

        @Override
        public CharSequence getFullText(CharacterStyle matchStyle) {
            if (matchStyle == null || query.isEmpty()) {
                return place.fullText;
            }
            SpannableString text = new SpannableString(place.fullText);
            String lower = place.fullText.toLowerCase(Locale.ROOT);
            String match = query.toLowerCase(Locale.ROOT);
            // The highlights are whole, case-insensitive, non-overlapping occurrences of the query
            // in the text, where the real API styles the match ranges that its service reports.
            for (int at = lower.indexOf(match); at >= 0; at = lower.indexOf(match, at + match.length())) {
                text.setSpan(CharacterStyle.wrap(matchStyle), at, at + match.length(), 0);
            }
            return text;
        }
    }

    /** The API's client: nothing to bind to, so it is connected as soon as it is asked to. */
    private static final class LocalClient implements Api.Client {

        private final Context context;
        private final Handler handler;
        private final GoogleApiClient.ConnectionCallbacks connectionCallbacks;
        private volatile boolean connected;

        LocalClient(Context context, Looper looper, GoogleApiClient.ConnectionCallbacks connectionCallbacks) {
            this.context = context;
            handler = new Handler(looper);
            this.connectionCallbacks = connectionCallbacks;
        }

        /** Reports the binding, then the connection, on the client's looper as the API client requires. */
        @Override
        public void connect(BaseGmsClient.ConnectionProgressReportCallbacks callbacks) {
            connected = true;
            handler.post(() -> callbacks.onReportServiceBinding(ConnectionResult.RESULT_SUCCESS));
            handler.post(() -> connectionCallbacks.onConnected(null));
        }

        @Override
        public void disconnect(String reason) {
            connected = false;
        }

        @Override
        public void disconnect() {
            connected = false;
        }

        @Override
        public boolean isConnected() {
            return connected;
        }

        @Override
        public boolean isConnecting() {
            return false;
        }

        @Override
        public void getRemoteService(IAccountAccessor accountAccessor, Set<Scope> scopes) {
        }

        @Override
        public boolean requiresSignIn() {
            return false;
        }

        @Override
        public void onUserSignOut(BaseGmsClient.SignOutCallbacks callbacks) {
            callbacks.onSignOutComplete();
        }

        @Override
        public boolean requiresAccount() {
            return false;
        }

        @Override
        public boolean requiresGooglePlayServices() {
            return false;
        }

        @Override
        public boolean providesSignIn() {
            return false;
        }

        @Override
        public Intent getSignInIntent() {
            return null;
        }

        @Override
        public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
            writer.append(prefix).append("Places.GEO_DATA_API connected=").println(connected);
        }

        @Override
        public IBinder getServiceBrokerBinder() {
            return null;
        }

        @Override
        public Feature[] getRequiredFeatures() {
            return new Feature[0];
        }

        @Override
        public String getEndpointPackageName() {
            return context.getPackageName();
        }

        @Override
        public int getMinApkVersion() {
            return 0;
        }

        @Override
        public Feature[] getAvailableFeatures() {
            return new Feature[0];
        }

        @Override
        public Set<Scope> getScopesForConnectionlessNonSignIn() {
            return Collections.emptySet();
        }

        @Override
        public String getLastDisconnectMessage() {
            return null;
        }
    }
}
