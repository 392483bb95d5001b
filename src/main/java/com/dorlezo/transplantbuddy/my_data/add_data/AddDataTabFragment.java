/*
 * Collects one manually entered patient measurement, in a home or clinic form chosen by the
 * fragment's tag, and posts it as a PatientMeasurement to the measurement API. onCreate creates or
 * restores the measurement and the input state, onCreateView builds the input components from a
 * config list picked by tag, and onViewCreated wires the date and time buttons and, for clinic, a
 * place autocomplete field. Saving goes through updateMeasurementLocationAndSend, which may first
 * resolve coordinates (place details for clinic, device location for home) before
 * sendPatientMeasurementAndClose validates, fills and queues the request. The requestSent flag
 * blocks duplicate sends until the success, error or field-error callback clears it, and back
 * navigation asks for confirmation while inputs have changes.
 */
package com.dorlezo.transplantbuddy.my_data.add_data;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.collection.ArrayMap;

import com.android.volley.Request;
import com.android.volley.Response;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLng;
import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.TrackableFragment;
import com.dorlezo.transplantbuddy.api.models.patient_measurement.PatientMeasurement;
import com.dorlezo.transplantbuddy.api.requests.SubmitRequest;
import com.dorlezo.transplantbuddy.calendar.MeasurementUpdateEvent;
import com.dorlezo.transplantbuddy.calendar.PlacesAutocompleteAdapter;
import com.dorlezo.transplantbuddy.event_bus.BusProvider;
import com.dorlezo.transplantbuddy.home.DeviceLocationManager;
import com.dorlezo.transplantbuddy.my_data.OnBackPressedListener;
import com.dorlezo.transplantbuddy.my_data.measurement_alerts.MeasurementAlertsService;
import com.dorlezo.transplantbuddy.tracker.UserAction;
import com.dorlezo.transplantbuddy.utils.DatePickerDialogFragment;
import com.dorlezo.transplantbuddy.utils.DateTimeFormatterHelper;
import com.dorlezo.transplantbuddy.utils.FieldErrorHandler;
import com.dorlezo.transplantbuddy.utils.TimePickerDialogFragment;
import com.dorlezo.transplantbuddy.utils.Utils;
import com.dorlezo.transplantbuddy.utils.Validator;
import com.dorlezo.transplantbuddy.ux_service.configuration.AddClinicDataManuallyConfigLoader;
import com.dorlezo.transplantbuddy.ux_service.configuration.AddHomeDataManuallyConfigLoader;
import com.dorlezo.transplantbuddy.ux_service.configuration.PatientMeasurementLocationConfigLoader;
import com.dorlezo.transplantbuddy.ux_service.configuration.UxServiceConfigLoader;
import com.dorlezo.transplantbuddy.api.ApiConstants;

import java.util.List;
import java.util.Map;

public class AddDataTabFragment extends TrackableFragment implements View.OnClickListener,
        FieldErrorHandler.OnFieldErrorHandledListener, OnBackPressedListener,
        GoogleApiClient.OnConnectionFailedListener, WeightStonesDialogFragment.OnWeightEnteredListener {

    /**
     * Bundle key under which the measurement parcel is saved and restored.
     */
    private static final String STATE_MEASUREMENTS = "measurements";
    /**
     * Host activity, assigned only at the end of onViewCreated; onClick reads its date when
     * choosing the time picker, so it must run after the view exists.
     */
    private AddDataActivity activity;

    /**
     * True from the moment a request is queued until the response, onError or onFieldErrorsHandled
     * resets it; while true, sendPatientMeasurementAndClose returns at once, so a second location
     * callback or save cannot send twice.
     */
    private boolean requestSent;
    private DatePickerDialogFragment datePickerDialogFragment;
    private TimePickerDialogFragment timePickerDialogFragment;
    /**
     * The object that is sent; it is kept through saved state and, because the instance is
     * retained, across configuration changes.
     */
    private PatientMeasurement patientMeasurements;
    /**
     * Holds the dynamic measurement inputs, their values, their change state and their saved-state
     * handling.
     */
    private AddDataComponentManager inputs = new AddDataComponentManager();
    private AddHomeDataManuallyConfigLoader addHomeDataManuallyConfigLoader =
           new AddHomeDataManuallyConfigLoader();
    private AddClinicDataManuallyConfigLoader addClinicDataManuallyConfigLoader =
           new AddClinicDataManuallyConfigLoader();
    /**
     * Returns whether a home measurement should carry the device's coordinates.
     */
    private final UxServiceConfigLoader<Boolean> patientMeasurementLocationConfigLoader =
            new PatientMeasurementLocationConfigLoader();

    private EditText etLocation;
        private Button btnDate;
        private Button btnTime;
        /**
         * Last autocomplete choice; it is cleared when the place lookup fails, so the retry no
         * longer takes the clinic branch and sends without coordinates.
         */
        private AutocompletePrediction selectedLocation;
        /**
         * Client used only by the autocomplete adapter; it is connected in onViewCreated and
         * disconnected in onDestroyView.
         */
        private GoogleApiClient placesClient;
        /**
         * Auto-managed client created anew for each place-details lookup.
         */
        private GoogleApiClient placeDetailsClient;

        @Override
        public void onCreate(Bundle savedState) {
            super.onCreate(savedState);
            setHasOptionsMenu(true);
            // With a retained instance the fragment is not recreated on configuration changes, so
            // the savedState branch below only runs when the fragment really is rebuilt.
            setRetainInstance(true);
            // A fresh measurement takes the account's condition name and the tag as its location
            // type; the tag values compared elsewhere are "home" and "clinic".
            if (savedState == null) {
                patientMeasurements = new PatientMeasurement();
                String conditionName = getTransplantApplication().getAccountManager().getConditionName();
                patientMeasurements.setConditionName(conditionName);
                patientMeasurements.setLocationType(getTag());
            } else {
                patientMeasurements = savedState.getParcelable(STATE_MEASUREMENTS);
                inputs.populateComponentsFromBundle(savedState);
            }
        }

        @Override
        public void onSaveInstanceState(Bundle bundle) {
            super.onSaveInstanceState(bundle);
            // populateMeasurementObject reads the activity's date and time, so current inputs are
            // copied into the parcel only while the fragment is attached.
            if (isAdded()) {
                populateMeasurementObject(patientMeasurements);
            }
            bundle.putParcelable(STATE_MEASUREMENTS, patientMeasurements);
            inputs.updateBundle(bundle);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
            View rootView = inflater.inflate(R.layout.fragment_add_data_tab, container, false);

            // The tag "home" selects the home component list; any other tag gets the clinic list.
            if (getActivity() != null && getTag() != null) {
                List<String> components;
               if (getTag().equals("home")) {
                   components = addHomeDataManuallyConfigLoader.loadConfig(getActivity());
               } else {
                   components = addClinicDataManuallyConfigLoader.loadConfig(getActivity());
               }
                LinearLayout llMeasurements = (LinearLayout) (rootView.findViewById(R.id.llMeasurements));
                inputs.createComponents(components, (AddDataActivity)getActivity(), this, llMeasurements);
            }

            return rootView;
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            ((AddDataActivity) activity).addOnBackPressedListener(this);
        }

        @Override
        public void onDetach() {
            super.onDetach();
            if (getActivity() != null) {
                ((AddDataActivity) getActivity()).removeOnBackPressedListener(this);
            }
        }

        @Override
        public void onViewCreated(View view, Bundle savedState) {
            super.onViewCreated(view, savedState);
            if (getActivity() == null) {
                return;
            }

            etLocation = (EditText) view.findViewById(R.id.etLocation);

            btnDate = (Button) view.findViewById(com.dorlezo.transplantbuddy.R.id.btnDate);
            btnDate.setOnClickListener(this);

            btnTime = (Button) view.findViewById(com.dorlezo.transplantbuddy.R.id.btnTime);
            btnTime.setOnClickListener(this);

            // Only the clinic form shows the location field; etLocation and this
            // AutoCompleteTextView are the same view, found by the same id, and the adapter
            // fetches predictions through the newly connected places client.
            if (getContext() != null && getTag()!=null && getTag().equals("clinic")) {
                etLocation.setVisibility(View.VISIBLE);
                GoogleApiClient mGoogleApiClient = new GoogleApiClient.Builder(getContext())
                        .addApi(Places.GEO_DATA_API)
                        .build();
                mGoogleApiClient.connect();
                placesClient = mGoogleApiClient;
                final AutoCompleteTextView autoCompleteTextView = (AutoCompleteTextView) view.findViewById(R.id.etLocation);
                final PlacesAutocompleteAdapter aPlacesAutoCompleteAdapter = new PlacesAutocompleteAdapter(getContext(),
                        android.R.layout.simple_list_item_1, mGoogleApiClient, null,
                        null);
                autoCompleteTextView.setAdapter(aPlacesAutoCompleteAdapter);
                autoCompleteTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        AutocompletePrediction item = aPlacesAutoCompleteAdapter.getItem(i);
                        // The prediction is stored even when null; the field then shows its full
                        // text.
                        selectedLocation = item;
                        if (item != null) {
                            autoCompleteTextView.setText(item.getFullText(null));
                        }
                    }
                });
            }

            // The date and time buttons start with the values currently held by the activity.
            activity = (AddDataActivity) getActivity();
            btnDate.setText(activity.getDate());
            btnTime.setText(activity.getTime());
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.save_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
       }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            switch (id) {
                case android.R.id.home:
                    onBackPressed();
                    return true;
                case R.id.action_save:
                    // Saving only happens when some component changed; the menu is hidden so save
                    // cannot be pressed again until validation, onError or onFieldErrorsHandled
                    // shows it again.
                    if (isFormChanged()) {
                        setMenuVisibility(false);
                        getTransplantApplication().getUserTracker().recordAction(UserAction.SAVE);
                        updateMeasurementLocationAndSend();
                        return true;
                    } else {
                        Toast.makeText(getActivity(), R.string.no_data_introduced,
                                Toast.LENGTH_SHORT).show();
                        return true;
                    }
            }
            return super.onOptionsItemSelected(item);
        }

    /**
     * Picks how to get coordinates: a clinic form with a non-empty place id looks up place
     * details; a home form whose location config is true asks for the device location; anything
     * else sends straight away. Every branch ends in sendPatientMeasurementAndClose, at times
     * after one more pass through this method when a place lookup fails.
     */
    private void updateMeasurementLocationAndSend() {
        if ( (getTag()!=null && getTag().equals("clinic"))
                && (selectedLocation !=null && selectedLocation.getPlaceId() != null &&
                       !selectedLocation.getPlaceId().isEmpty())) {
            downloadPlaceDetails();
        } else if (getActivity() != null && getTag().equals("home")
                && patientMeasurementLocationConfigLoader.loadConfig(getActivity())) {
            DeviceLocationManager deviceLocationManager = new DeviceLocationManager(
                    getActivity(), new DeviceLocationManager.OnLastLocationListener() {
                @Override
                public void onSuccess(Location location) {
                    // Stores the location in the string form built by DeviceLocationManager before
                    // sending.
                    patientMeasurements.setLocationCoordinates(
                            DeviceLocationManager.getStringLocation(location));
                    sendPatientMeasurementAndClose();
                }

                @Override
                public void onFailed() {
                    // A failed location request still sends the measurement, just without
                    // coordinates.
                    sendPatientMeasurementAndClose();
                }
            });

            // Without fine-location permission or with location turned off, no request is made and
            // the measurement is sent without coordinates.
            if (deviceLocationManager.hasAccessFineLocationPermission() &&
                    deviceLocationManager.isLocationEnabled()) {
                deviceLocationManager.requestSingleLocation();
            } else {
                sendPatientMeasurementAndClose();
            }
        } else {
            sendPatientMeasurementAndClose();
        }
    }

        @Override
        public void onDestroyView() {
            super.onDestroyView();

            btnDate = null;
            btnTime = null;
            etLocation = null;
            // The autocomplete client is tied to the view, so it is disconnected together with it.
            if (placesClient != null) {
                placesClient.disconnect();
                placesClient = null;
            }
        }

        @Override
        public void onClick(View view) {
            if (getActivity() == null) {
                return;
            }

            switch (view.getId()) {
             case com.dorlezo.transplantbuddy.R.id.btnDate:
                 datePickerDialogFragment = DatePickerDialogFragment.newInstance(true);
                 datePickerDialogFragment.show(getActivity().getFragmentManager(), "datePickerDialogFragment");
                 break;

                case com.dorlezo.transplantbuddy.R.id.btnTime:
                    // The time picker is built with newInstance(true) only when the chosen date
                    // string equals Utils.getFormattedCurrentTime(); otherwise the default picker
                    // is used.
                    if (activity.getDate().equals(Utils.getFormattedCurrentTime())){
                        timePickerDialogFragment = TimePickerDialogFragment.newInstance(true);
                    }else {
                        timePickerDialogFragment = TimePickerDialogFragment.newInstance();
                    }
                    timePickerDialogFragment.show(getActivity().getFragmentManager(), "timePickerDialogFragment");
                    break;
            }

        }

        /**
         * Creates and returns a Field Map with all the text fields having an error display in them.
         */
        Map<String, TextView> getFieldMap() {
            // Keys are the field names FieldErrorHandler uses to show server errors on views; for
            // home forms the location entry is the hidden etLocation, and after onDestroyView the
            // three fixed entries are null.
            Map<String, TextView> fieldsObjectsMap = new ArrayMap<>();

            inputs.addViewsToFieldMap(fieldsObjectsMap);

            fieldsObjectsMap.put("date", btnDate);

            fieldsObjectsMap.put("time", btnTime);

            fieldsObjectsMap.put("location", etLocation);

            return fieldsObjectsMap;
        }

       /**
        * Steps run in this order: duplicate guard, validation, progress display, copying inputs
        * into the measurement, building and queueing the POST, and finally setting requestSent.
        */
       private void sendPatientMeasurementAndClose() {
           if (requestSent) {
                return;
            }
            // On invalid input the menu is shown again so the user can correct the fields and save
            // again.
            if (!isInputTextFieldsValidate()) {
                setMenuVisibility(true);
                return;
            }
            toggleProgress(true);
            populateMeasurementObject(patientMeasurements);
           String token = getTransplantApplication().getAccountManager().getProfileToken();
            // The request carries the profile token and the measurement; failures go to a
            // FieldErrorHandler built from the field map as it is now, which calls back
            // onFieldErrorsHandled.
            SubmitRequest<PatientMeasurement> postDataRequest = new SubmitRequest<>(Request.Method.POST,
                    ApiConstants.PATIENT_MEASUREMENT_API, token, patientMeasurements,
                    new Response.Listener<PatientMeasurement>() {
                        @Override
                        public void onResponse(PatientMeasurement newPatientMeasurement) {
                            requestSent = false;
                            // The event carries the server's returned measurement and the fixed
                            // value 1.
                            BusProvider.getInstance().post(new MeasurementUpdateEvent(newPatientMeasurement,
                                    1));
                            // The response can arrive after the fragment has lost its activity. In
                            // that case the toast, tracking, alerts and finishing are skipped, but
                            // the event above still runs.
                            if (getActivity() != null) {
                                Toast.makeText(getActivity(), R.string.data_added, Toast.LENGTH_LONG).show();
                                getTransplantApplication().getUserTracker().measurementsAdded(newPatientMeasurement);
                                 MeasurementAlertsService.Companion.run(getActivity(), newPatientMeasurement);

                                Intent intent = new Intent();
                                // Tells the caller a measurement was added, using an empty result
                                // intent.
                                getActivity().setResult(Activity.RESULT_OK, intent);
                                getActivity().finish();
                            }
                        }
                    }, new FieldErrorHandler(getFieldMap(), AddDataTabFragment.this, AddDataTabFragment.this));
            sendRequest(postDataRequest);
            // Set after queueing, so the guard at the top blocks any later call until a callback
            // clears it.
            requestSent = true;
        }

        /**
         * Validates every input inside the measurements layout; with no view there is nothing to
         * check and the send is refused.
         */
        private boolean isInputTextFieldsValidate() {
            if (getView() == null) {
                return false;
            }

            return Validator.validateGroup(
                    (ViewGroup)getView().findViewById(R.id.llMeasurements));
        }

    /**
     * The time is built from the activity's date and time strings and formatted for the server;
     * when detached this step is skipped and the earlier time stays. The component values are then
     * copied in, and the source is always set to the fixed string below.
     */
    private void populateMeasurementObject(PatientMeasurement patientMeasurement) {
        AddDataActivity activity = (AddDataActivity) getActivity();
        if (activity != null) {
            patientMeasurement.setTime(DateTimeFormatterHelper.getFormattedDateTimeForCmsString(
                                                   DateTimeFormatterHelper.DateCreator.createDateFromDateAndTimeStrings(
                                                        activity.getDate(), activity.getTime())));
        }

        inputs.updatePatientMeasurement(patientMeasurement);
        patientMeasurement.setSource("pMp-app-manual");
    }

    /**
     * True when any dynamic component differs from its initial state.
     */
    public boolean isFormChanged() {
            return inputs.hasChanges();
        }

        /**
         * Puts the form back into an editable state after a failed request so the user can save
         * again.
         */
        @Override
        protected void onError(String error) {
            super.onError(error);
            requestSent = false;
            setMenuVisibility(true);
            toggleProgress(false);
        }

        /**
         * The progress bar and the measurements layout swap visibility, so inputs are hidden while
         * a request runs.
         */
        private void toggleProgress(boolean visible) {
            View view = getView();
            if (view != null) {
                if (visible) {
                    view.findViewById(R.id.pbProgress).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.llMeasurements).setVisibility(View.GONE);
                } else {
                    view.findViewById(R.id.pbProgress).setVisibility(View.GONE);
                    view.findViewById(R.id.llMeasurements).setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public void onFieldErrorsHandled() {
            toggleProgress(false);
            setMenuVisibility(true);
            requestSent = false;
        }

        /**
         * Always returns true, so the activity never handles the back press itself; with unsaved
         * changes a dialog asks first, otherwise the activity finishes at once.
         */
        @Override
        public boolean onBackPressed() {
            getTransplantApplication().getUserTracker().recordAction(UserAction.BACK);
            if (getView() != null && isFormChanged()) {
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.sure_quit)
                        .setMessage(R.string.unsaved_changes_save)
                        .setPositiveButton(R.string.quit, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                                getTransplantApplication().getUserTracker().recordAction(UserAction.QUIT);
                                if (getActivity() != null) {
                                    getActivity().finish();
                                }
                            }
                        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        getTransplantApplication().getUserTracker().recordAction(UserAction.CANCEL);
                        dialogInterface.dismiss();
                    }
                }).show();

                return true;
            }

            if (getActivity() != null) {
                getActivity().finish();
            }
            return true;
        }

        @Override
        public String toString() {
            // Builds the fragment's name by appending the capitalized tag to AddDataManual, or
            // uses the plain prefix when there is no tag.
            return getTag() != null
                    ? "AddDataManual" + Utils.capitalizeString(getTag())
                    : "AddDataManual";
        }


    /**
     * Only changes the button's label; the time sent to the server is read from the activity.
     */
    public void onDateEntered(String dateString) {
        btnDate.setText(dateString);
    }

    /**
     * Only changes the button's label; the time sent to the server is read from the activity.
     */
    public void onTimeEntered(String timeString) {
        btnTime.setText(timeString);
    }

    /**
     * An activity can auto-manage only one client with a given id, so any earlier details client
     * is released before a new one is built for this lookup; connection failures arrive in
     * onConnectionFailed.
     */
    private void downloadPlaceDetails() {
        if (placeDetailsClient != null) {
            placeDetailsClient.stopAutoManage(getActivity());
            placeDetailsClient.disconnect();
        }
        GoogleApiClient mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                .enableAutoManage(getActivity(), this)
                .addApi(Places.GEO_DATA_API)
                .build();
        placeDetailsClient = mGoogleApiClient;

        PendingResult<PlaceBuffer> placeResult = Places.GeoDataApi
                .getPlaceById(mGoogleApiClient, selectedLocation.getPlaceId());

        placeResult.setResultCallback (new ResultCallback<PlaceBuffer>() {
            @Override
            public void onResult(PlaceBuffer places) {
                // On success the first place's coordinates become a "latitude,longitude" string;
                // for example 51.5 and -0.12 give "51.5,-0.12".
                if (places.getStatus().isSuccess() && places.getCount() > 0) {
                    final Place myPlace = places.get(0);
                    LatLng queriedLocation = myPlace.getLatLng();

                    patientMeasurements.setLocationCoordinates(queriedLocation.latitude + "," + queriedLocation.longitude);

                    sendPatientMeasurementAndClose();

                } else {
                    // Clearing the selection makes the retry skip the place lookup, so a clinic
                    // measurement is then sent without coordinates.
                    selectedLocation = null;
                    updateMeasurementLocationAndSend();
                }
                // The buffer is released after both branches have read from it.
                places.release();
            }
        });
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        selectedLocation = null;
        updateMeasurementLocationAndSend();
    }

    @Override
    public void onWeightEntered(String mode, WeightStLbs weightStLbs) {
        inputs.onWeightEntered(mode, weightStLbs);
    }
}
