/*
 * Shows a paged, scrolling list of one patient's readings for the measurement keys passed in the
 * fragment arguments, and lets the user remove a row. On resume, fetchMeasurements sends either
 * the first-page request or the next-page URL of the last response. onResponse then appends rows
 * to the items list that the adapter shares. The scroll listener asks for another page as the user
 * nears the end, and the loading flag and currentPage decide when it may. Tapping a row fetches
 * that measurement, asks DeleteActionUtils which removal applies, and after confirmation sends a
 * DELETE or PATCH and drops the row. A null entry in items stands for the paging progress row at
 * the bottom.
 */
package com.dorlezo.transplantbuddy.my_data.table;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.dorlezo.transplantbuddy.BaseActivity;
import com.dorlezo.transplantbuddy.BaseFragment;
import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.api.ApiConstants;
import com.dorlezo.transplantbuddy.api.models.MeasurementsPageResponse;
import com.dorlezo.transplantbuddy.api.models.patient_measurement.PatientMeasurement;
import com.dorlezo.transplantbuddy.my_data.MyDataFragment;
import com.dorlezo.transplantbuddy.my_data.delete.DeleteActionUtils;
import com.dorlezo.transplantbuddy.my_data.delete.model.DeleteAction;
import com.dorlezo.transplantbuddy.tracker.UserAction;
import com.dorlezo.transplantbuddy.utils.OnListItemClickListener;
import com.dorlezo.transplantbuddy.utils.UnitUtils;
import com.dorlezo.transplantbuddy.utils.Utils;
import com.dorlezo.transplantbuddy.volley.AuthRequest;
import com.dorlezo.transplantbuddy.volley.MapRequest;
import com.dorlezo.transplantbuddy.volley.MeasurementsPageRequest;

import java.util.ArrayList;
import java.util.HashMap;

public class MeasurementsTableFragment extends BaseFragment implements Response.Listener<MeasurementsPageResponse>, View.OnClickListener, OnListItemClickListener<MeasurementItem> {
    /**
     * Number of rows asked for in the first-page request only; later pages follow the next-page
     * URL returned by the server, which carries no size from here.
     */
    private final int PAGE_SIZE = 25;
    /**
     * Keys from the "requested-measurements" argument. All are sent with the first-page request,
     * only the first one picks the title and value formatting in onResponse, and all of them are
     * set to null by a NULLIFY removal.
     */
    private String[] requestedMeasurements;
    /**
     * Last page response received; null until the first page arrives, which is what makes
     * fetchMeasurements ask for page one instead of a next-page URL.
     */
    private MeasurementsPageResponse currentPage;
    private TextView tvTitle;
    /**
     * Replaced in onViewCreated by the "screenName" argument and used only by toString; for
     * example a screen name of "weight" gives "weight-listView".
     */
    private String trackingIdentifier = "undefinedMeasurement";
    /**
     * Backing list shared with the adapter, so every change here must be followed by a notify
     * call. Pages are appended and never cleared, and at most one null entry serves as the paging
     * progress row.
     */
    private ArrayList<MeasurementItem> items = new ArrayList<>();
    /**
     * Starts true so the scroll listener cannot start a page request before the first response
     * arrives and sets it false.
     */
    private boolean loading =true;
    private MeasurementTableAdapter adapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_table_measurements, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The list view is hidden and shown in turn with layoutProgress by showProgress and
        // hideProgress.
        RecyclerView recyclerView = view.findViewById(com.dorlezo.transplantbuddy.R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Requests the next page once the last visible position comes within THRESHOLD of the item
        // count. For example, with 25 rows loaded, a last visible position of 15 gives 25 <= 25,
        // so a fetch starts.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            private final int THRESHOLD = 10;
            private int totalItemCount;
            private int lastVisibleItem;
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager layoutManager = (LinearLayoutManager)recyclerView.getLayoutManager();
                // The count includes the null progress row when one is present.
                totalItemCount = layoutManager.getItemCount();
                lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                // A page request starts only when none is pending, a first page has arrived, and
                // that page has a next-page URL; without the loading check every scroll event
                // would send another request.
                if (!loading && currentPage != null && currentPage.getNextPageURL() != null && totalItemCount <= lastVisibleItem + THRESHOLD) {
                    fetchMeasurements();
                    loading = true;
                }
            }
        });

        // The adapter gets the same list object, so the appends in onResponse and the removals
        // below are what it displays.
        adapter = new MeasurementTableAdapter(items);
        adapter.setOnItemClickListener(this);
        recyclerView.setAdapter(adapter);
        view.findViewById(R.id.btnGraph).setOnClickListener(this);
        // tvTitle is filled in onResponse according to the first requested key.
        tvTitle = (TextView) findViewById(com.dorlezo.transplantbuddy.R.id.tvTitle);

        // Arguments are required here; onResume fetches only once requestedMeasurements has been
        // set from them.
        requestedMeasurements = getArguments().getStringArray("requested-measurements");
        trackingIdentifier = getArguments().getString("screenName");

    }

    @Override
    public void onResume() {
        super.onResume();
        // With no keys in the arguments, nothing is requested and the view stays as inflated.
        if(requestedMeasurements != null) {
            // This runs on every resume. Once currentPage is set, it fetches the next page instead
            // of reloading page one, and it does nothing when the last page had no next URL.
            fetchMeasurements();
        }
    }

    @Override
    public void onResponse(MeasurementsPageResponse response) {
        // Removes the null paging row if one is showing, otherwise swaps the full-screen progress
        // for the list, as on the first page.
        hidePagingProgress();
        // Storing the response makes its next-page URL the target of the next fetchMeasurements
        // call.
        currentPage = response;
        ArrayList<PatientMeasurement> measurements = response.getResults();
        // Only the first requested key chooses the title, icon and which field becomes the row
        // value. A key with no matching case adds no rows, but loading is still cleared below.
        switch(requestedMeasurements[0]) {
            case "pef":
                tvTitle.setText(getString(R.string.pef));
                tvTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.lung_icon, 0, 0, 0);
                for(PatientMeasurement m : measurements) {
                    // Flow rate is formatted with the unit stored under the "flow_rate"
                    // preference, defaulting to an empty string.
                    items.add(new MeasurementItem(m.getId(),m.getTime(), new String[] {
                            UnitUtils.createFlowRateString(m.getPefFloat(), getTransplantApplication().getSharedPreferences().getString("flow_rate",""))}));

                }
                break;
            case "fvc":
                tvTitle.setText(getString(R.string.fvc));
                tvTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.lung_icon,0,0,0);
                for(PatientMeasurement m : measurements) {
                    items.add(new MeasurementItem(m.getId(),m.getTime(), new String[] {String.valueOf(m.getFvc())}));
                }
                break;
            case "pulse_ox":
                tvTitle.setText(getString(R.string.oxygen_saturation));
                tvTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.oxygen_level_icon,0,0,0);
                for(PatientMeasurement m: measurements) {
                    items.add(new MeasurementItem(m.getId(),m.getTime(), new String[] {String.valueOf(m.getPulseOx())}));
                }
                break;

            case "dyspnea":
                tvTitle.setText(getString(R.string.breathlessness_mmrc));
                tvTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_breathlessness,0,0,0);
                for(PatientMeasurement m: measurements) {
                    items.add(new MeasurementItem(m.getId(),m.getTime(), new String[] {String.valueOf(m.getDyspnea())}));
                }
                break;

            case "breathlessness":
                tvTitle.setText(getString(R.string.breathlessness));
                tvTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_breathlessness,0,0,0);
                for(PatientMeasurement m: measurements) {
                    items.add(new MeasurementItem(m.getId(),m.getTime(), new String[] {String.valueOf(m.getBreathlessness())}));
                }
                break;

            case "diarrhoea":
                tvTitle.setText(getString(R.string.diarrhoea));
                tvTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_diarrhoea,0,0,0);
                for(PatientMeasurement m: measurements) {
                    items.add(new MeasurementItem(m.getId(),m.getTime(), new String[] {String.valueOf(m.getDiarrhoea())}));
                }
                break;
            case "weight":
                tvTitle.setText(getString(R.string.weight));
                tvTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_weight,0,0,0);
                for(PatientMeasurement m: measurements) {
                    // Weight text uses the unit stored under the "weight" preference; dry weight
                    // below reads the same preference.
                    items.add(new MeasurementItem(m.getId(),m.getTime(), new String[] {String.valueOf(UnitUtils.createWeightString(m.getWeight(), getTransplantApplication().getSharedPreferences().getString("weight", "")))}));
                }
                break;
            case "dry_weight":
                tvTitle.setText(getString(R.string.dry_weight));
                tvTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_weight,0,0,0);
                for(PatientMeasurement m: measurements) {
                    items.add(new MeasurementItem(m.getId(),m.getTime(), new String[] {String.valueOf(UnitUtils.createWeightString(m.getDryWeight(), getTransplantApplication().getSharedPreferences().getString("weight", "")))}));
                }
                break;
            case "esr":
                tvTitle.setText(getString(R.string.erythrocyte_sedimentation_rate));
                tvTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_hemoglobin,0,0,0);
                for(PatientMeasurement m : measurements) {
                    items.add(new MeasurementItem(m.getId(),m.getTime(), new String[] {String.valueOf(m.getEsr())}));

                }
                break;
            case "crp":
                tvTitle.setText(getString(R.string.c_reactive_protein));
                tvTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_hemoglobin,0,0,0);
                for(PatientMeasurement m : measurements) {
                    items.add(new MeasurementItem(m.getId(),m.getTime(), new String[] {String.valueOf(m.getCrp())}));

                }
                break;
            case "hemoglobin":
                tvTitle.setText(getString(R.string.hemoglobin));
                tvTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_hemoglobin,0,0,0);
                for(PatientMeasurement m : measurements) {
                    // Hemoglobin, white cells and CNI trough are shown with
                    // Utils.TWO_DECIMAL_FORMAT rather than String.valueOf.
                    items.add(new MeasurementItem(m.getId(),m.getTime(), new String[] {Utils.TWO_DECIMAL_FORMAT.format(m.getHemoglobin())}));

                }
                break;
            case "white_cells":
                tvTitle.setText(getString(R.string.white_blood_cells));
                tvTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_whiteblood,0,0,0);
                for(PatientMeasurement m : measurements) {
                    items.add(new MeasurementItem(m.getId(),m.getTime(), new String[] {Utils.TWO_DECIMAL_FORMAT.format(m.getWhiteCells())}));

                }
                break;
            case "creatinine":
                tvTitle.setText(getString(R.string.creatinine_));
                tvTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_gfr,0,0,0);
                for(PatientMeasurement m : measurements) {
                    // Creatinine uses the unit stored under the "creatinine" preference.
                    String creatinine = UnitUtils.createCreatinineString(m.getCreatinine(), getTransplantApplication().getSharedPreferences().getString("creatinine",""));
                    items.add(new MeasurementItem(m.getId(),m.getTime(), new String[] {creatinine}));
                }
                break;
            case "gfr":
                tvTitle.setText(getString(R.string.gfr));
                tvTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_gfr, 0, 0, 0);
                for (PatientMeasurement m : measurements) {
                    items.add(new MeasurementItem(m.getId(), m.getTime(), new String[] {String.valueOf(m.getGfr())}));
                }
                break;

            case "fev1":
                tvTitle.setText(getString(R.string.fev1));
                tvTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.lung_icon,0,0,0);
                for(PatientMeasurement m : measurements) {
                    items.add(new MeasurementItem(m.getId(),m.getTime(), new String[] {m.getFev1()}));
                }
                break;
            case "fev25_75":
                tvTitle.setText(getString(R.string.fef25_75));
                tvTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.lung_icon,0,0,0);
                for (PatientMeasurement m : measurements) {
                    items.add(new MeasurementItem(m.getId(),m.getTime(), new String[] {m.getFef2575()}));
                }
                break;
            case "fev1_fvc":
                tvTitle.setText(getString(R.string.fev1_fvc));
                tvTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.lung_icon,0,0,0);
                for(PatientMeasurement m : measurements) {
                    items.add(new MeasurementItem(m.getId(),m.getTime(), new String[]{m.getFev1FvcStr()}));
                }
                break;
            case "sputum_volume":
                tvTitle.setText(getString(R.string.sputum_volume));
                tvTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_thermometer,0,0,0);
                for(PatientMeasurement m : measurements) {
                    items.add(new MeasurementItem(m.getId(),m.getTime(), new String[] {m.getSputumVolumeStr()}));
                }
                break;
            case "psa":
                tvTitle.setText(getString(R.string.psa));
                tvTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_psa,0,0,0);
                for(PatientMeasurement m : measurements) {
                    items.add(new MeasurementItem(m.getId(),m.getTime(), new String[] {m.getPsa()}));
                }
                break;
            case "cni_trough":
                tvTitle.setText(getString(R.string.cni));
                tvTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_tacrolimus,0,0,0);
                for(PatientMeasurement m : measurements) {
                    // Green when the trough lies from 3 to 8 inclusive and red otherwise; for
                    // example 8 is green, while 8.5 and 2.9 are red.
                    int color = m.getCniTrough() <= 8 && m.getCniTrough() >= 3 ? R.color.graph_green : R.color.graph_red;
                    items.add(new MeasurementItem(m.getId(),m.getTime(), new String[] {Utils.TWO_DECIMAL_FORMAT.format(m.getCniTrough())}, ContextCompat.getColor(getActivity(), color)));

                }
                break;
            case "temperature":
                tvTitle.setText(getString(R.string.temperature));
                tvTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_thermometer,0,0,0);
                for(PatientMeasurement m: measurements) {
                    // Temperature uses the unit stored under the "temperature" preference.
                    items.add(new MeasurementItem(m.getId(),m.getTime(), new String[] {UnitUtils.createTemperatureString(m.getTemperature(), getTransplantApplication().getSharedPreferences().getString("temperature", "") )}));
                }
                break;
            // Both blood pressure keys share this branch, which shows the layoutBp header and
            // builds three columns: systolic, diastolic and heart rate.
            case "bp_diastolic":
            case "bp_systolic":
                tvTitle.setText(getString(R.string.blood_pressure));
                tvTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_bp, 0, 0, 0);
                findViewById(R.id.layoutBp).setVisibility(View.VISIBLE);
                for(PatientMeasurement m : measurements) {
                    // A record is kept when it has a systolic or diastolic value, or when its
                    // heart rate is missing. A record with only a heart rate, such as systolic
                    // null, diastolic null and heart rate 70, is skipped, while a record with all
                    // three null gives a row of three empty values.
                    if(m.getBpSystolic() != null || m.getBpDiastolic() != null || m.getHeartRate() == null) {
                        int color;
                        // The row colour follows systolic only; rows without a systolic value are
                        // grey.
                        if (m.getBpSystolic() != null) {
                            int colorId;
                            // 140 or more is red, 130 up to below 140 is amber, and anything lower
                            // is green; for example 135 gives amber.
                            if (m.getBpSystolic() >= 140) {
                                colorId = R.color.graph_red;
                            } else if (m.getBpSystolic() >= 130) {
                                colorId = R.color.graph_amber;
                            } else {
                                colorId = R.color.graph_green;
                            }
                            color = ContextCompat.getColor(getActivity(), colorId);
                        } else {
                            color = ContextCompat.getColor(getActivity(), R.color.grey_41);
                        }
                        // Pressures are rounded with Math.round, and missing values show the
                        // empty_value string.
                        items.add(new MeasurementItem(m.getId(),m.getTime(), new String[] {
                                m.getBpSystolic() != null ? String.valueOf(Math.round(m.getBpSystolic())) : getString(R.string.empty_value),
                                m.getBpDiastolic() != null ? String.valueOf(Math.round(m.getBpDiastolic())) : getString(R.string.empty_value),
                                m.getHeartRate() != null ? String.valueOf(m.getHeartRate()) : getString(R.string.empty_value)
                        }, color));
                    }
                }
                break;
            case "heart_rate":
                tvTitle.setText(getString(R.string.heart_rate));
                tvTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_pulse ,0,0,0);
                for(PatientMeasurement m: measurements) {
                    // Here a missing heart rate shows as an empty string rather than the
                    // empty_value string used in the blood pressure rows.
                    items.add(new MeasurementItem(m.getId(),m.getTime(), new String[] {m.getHeartRate() != null ? String.valueOf(Math.round(m.getHeartRate())) : ""}));
                }
                break;

            case "oxygen_rate":
                tvTitle.setText(getString(R.string.oxygen_flow_title));
                tvTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_oxygen, 0, 0, 0);
                for (PatientMeasurement m : measurements) {
                    items.add(new MeasurementItem(m.getId(),m.getTime(), new String[] {m.getOxygenRate() != null ? String.valueOf(Math.round(m.getOxygenRate())) : ""}));
                }
                break;
            case "phosphate":
                tvTitle.setText(getString(R.string.phosphate));
                tvTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_hemoglobin,0,0,0);
                for(PatientMeasurement m : measurements) {
                    // Phosphate uses the unit stored under the "phosphate" preference.
                    items.add(new MeasurementItem(m.getId(),m.getTime(),
                            new String[] {UnitUtils.createPhosphateString(m.getPhosphate(),
                                    getTransplantApplication().getSharedPreferences().
                                            getString("phosphate", ""))}));

                }
                break;
            case "percent_predicted_fev1":
                tvTitle.setText(getString(R.string.percent_predicted_fev1));
                tvTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.lung_icon, 0, 0, 0);
                for(PatientMeasurement m : measurements) {
                    // The percentage sign is appended to whatever the getter returns.
                    items.add(new MeasurementItem(m.getId(),m.getTime(), new String[] {m.getPercentPredictedFev1() + "%"}));
                }
                break;

            case "percent_predicted_fvc":
                tvTitle.setText(getString(R.string.percent_predicted_fvc));
                tvTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.lung_icon, 0, 0, 0);
                for(PatientMeasurement m : measurements) {
                    items.add(new MeasurementItem(m.getId(),m.getTime(), new String[] {m.getPercentPredictedFvc() + "%"}));
                }
                break;

        }

        // Clearing the flag after the rows are appended lets the scroll listener ask for the next
        // page.
        loading = false;
        // A full refresh covers the appended rows in one call.
        adapter.notifyDataSetChanged();
    }

    private void hidePagingProgress() {
        // A null entry means the paging row is showing; it is removed and its removal notified by
        // position. Otherwise the first page was loading behind the full-screen progress.
        if(items.size() > 0 && items.contains(null)) {
            int index = items.indexOf(null);
            items.remove(index);
            adapter.notifyItemRemoved(index);
        } else {
            hideProgress();
        }
    }

    private void hideProgress() {
        // Hides the full-screen progress and shows the list; this is also called after a row's
        // measurement loads or is removed.
        getView().findViewById(com.dorlezo.transplantbuddy.R.id.layoutProgress).setVisibility(View.GONE);
        getView().findViewById(com.dorlezo.transplantbuddy.R.id.recyclerView).setVisibility(View.VISIBLE);
    }

    private void showPagingProgress() {
        // When rows already exist, a single null row is appended at the end, and the contains
        // check keeps a second one from being added. When the list is empty, the whole list is
        // swapped for the full-screen progress.
        if(items.size() > 0) {
            // A null item is shown by the adapter as the paging progress row
            if(!items.contains(null)) {
                items.add(null);
                adapter.notifyItemInserted(items.size() - 1);
            }
        } else {
            showProgress();
        }
    }

    private void showProgress() {
        getView().findViewById(com.dorlezo.transplantbuddy.R.id.recyclerView).setVisibility(View.GONE);
        getView().findViewById(com.dorlezo.transplantbuddy.R.id.layoutProgress).setVisibility(View.VISIBLE);

    }

    @Override
    public void onClick(View v) {
        // The graph button records GRAPH_VIEW and opens MyDataFragment through the host activity,
        // which must be a BaseActivity for the cast to succeed.
        if (v.getId() == R.id.btnGraph) {
            getTransplantApplication().getUserTracker().recordAction(UserAction.GRAPH_VIEW);
            ((BaseActivity) getActivity()).showFragment(new MyDataFragment());
        }
    }

    @Override
    protected void onError(String message) {
        // Clearing loading lets the scroll listener try again. Both progress displays are hidden
        // so the list shows after a failed page, row or delete request.
        super.onError(message);
        loading = false;
        hidePagingProgress();
        hideProgress();
    }

    /**
     * Sends the first-page request when nothing has loaded yet, or a request for currentPage's
     * next-page URL when there is one. Progress is shown after the send, and only when a request
     * is made.
     */
    void fetchMeasurements() {
        // The profile token is read fresh for each request.
        String token = getTransplantApplication().getAccountManager().getProfileToken();
        // The first page is built from the page size and keys; later pages use only the
        // server-supplied next-page URL.
        if(currentPage == null) {
            MeasurementsPageRequest request = new MeasurementsPageRequest(token, MeasurementsPageResponse.class, this, this, PAGE_SIZE, requestedMeasurements);
            sendRequest(request);
        } else if(currentPage.getNextPageURL() != null) {
            MeasurementsPageRequest request = new MeasurementsPageRequest(currentPage.getNextPageURL(), token, MeasurementsPageResponse.class, this, this);
            sendRequest(request);
        } else {
            // No request is sent, so loading and the progress display are left as they were.
            return;
        }
        loading = true;
        // Adds the null paging row, or shows the full-screen progress when no rows exist yet.
        showPagingProgress();
    }

    @Override
    public String toString() {
        return String.format("%s-listView", trackingIdentifier);
    }

    @Override
    public void onListItemClicked(final MeasurementItem item, View view, final int position) {
        // The full-screen progress covers the single-measurement fetch. The success listener hides
        // it, and on failure onError does.
        showProgress();
        String authToken = getTransplantApplication().getAccountManager().getProfileToken();
        AuthRequest<PatientMeasurement> request = new AuthRequest<>(Request.Method.GET, ApiConstants.getPatientMeasurementApi(item.getId()), authToken, PatientMeasurement.class
                , new Response.Listener<PatientMeasurement>() {
            @Override
            public void onResponse(PatientMeasurement measurement) {
                hideProgress();

                DeleteActionUtils deleteActionUtils = new DeleteActionUtils();
                // The fetched record decides the kind of removal. UNPUBLISH, NULLIFY and DELETE
                // ask for confirmation, CONTACT_SUPPORT only shows a notice, and any other value
                // leaves the screen unchanged.
                DeleteAction action = deleteActionUtils.createFrom(measurement);
                switch (action) {
                    case UNPUBLISH:
                    case NULLIFY:
                    case DELETE:
                        // The adapter position captured at tap time is carried through to remove
                        // the row after the server confirms.
                        displayDeleteMeasurementAlert(action, measurement, position);
                        break;

                    case CONTACT_SUPPORT:
                        displayContactSupportAlert();
                        break;
                }
            }
        }, this);
        sendRequest(request);
    }

    private void displayDeleteMeasurementAlert(final DeleteAction action, final PatientMeasurement measurement, final int position){
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.delete_measurement)
                .setMessage(R.string.delete_measurement_alert_text)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteMeasurement(action, measurement, position);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling only records the action; nothing is sent.
                        getTransplantApplication().getUserTracker().recordAction(UserAction.CANCEL);
                    }
                })
                .show();
    }

    private void displayContactSupportAlert(){
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.contact_support)
                .setMessage(R.string.contact_support_alert_text)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    /**
     * The request method and body come from the action. DELETE sends an empty map. NULLIFY PATCHes
     * every requested key to null, so keys {"bp_systolic", "bp_diastolic"} give a body with both
     * set to null. UNPUBLISH PATCHes publish to false, and any other action PATCHes an empty map.
     */
    private void deleteMeasurement(final DeleteAction action, final PatientMeasurement measurement, final int position) {
        showProgress();
        String token = getTransplantApplication().getAccountManager().getProfileToken();
        int method;
        HashMap<String, Object> details = new HashMap<>();
        switch (action) {
            case DELETE:
                method = Request.Method.DELETE;
                break;

            case NULLIFY:
                method = Request.Method.PATCH;
                for (String entity : requestedMeasurements) {
                    // HashMap accepts null values, which is what puts explicit nulls into the
                    // body.
                    details.put(entity, null);
                }
                break;

            case UNPUBLISH:
                method = Request.Method.PATCH;
                details.put("publish", false);
                break;

            default:
                method = Request.Method.PATCH;
        }
        MapRequest<PatientMeasurement> request = new MapRequest<>(method, ApiConstants.getPatientMeasurementApi(measurement.getId()), PatientMeasurement.class, details, new Response.Listener<PatientMeasurement>() {
            @Override
            public void onResponse(PatientMeasurement response) {
                // The row is removed at the position recorded when it was tapped, then the whole
                // list is refreshed.
                items.remove(position);
                adapter.notifyDataSetChanged();
                hideProgress();
            }
        }, this);
        // The token is set after construction, unlike the AuthRequest used for the
        // single-measurement fetch.
        request.setAuthorizationToken(token);
        sendRequest(request);
    }
}
