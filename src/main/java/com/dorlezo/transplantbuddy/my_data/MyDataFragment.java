/*
 * Shows the signed-in profile's measurements from the past year in day, week, month and year graph
 * tabs, and offers report sharing, barcode import and Bluetooth measurement entry points. Loading
 * starts in onResume when the list is empty: a patient request decides whether a haemodialysis
 * record is fetched first, then fetchMeasurements and onResponse pull pages one after another into
 * patientMeasurements until no next-page URL remains. Only then is the tab host shown and a tab
 * chosen. currentPage is the paging cursor shared by these methods, and currentTab survives
 * recreation through the saved state. Permission results and queued menu actions are deferred and
 * carried out in onResume, and a MeasurementUpdateEvent on the bus forces a full reload while the
 * view exists.
 */
package com.dorlezo.transplantbuddy.my_data;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentTabHost;

import com.android.volley.Response;
import com.dorlezo.transplantbuddy.BaseActivity;
import com.dorlezo.transplantbuddy.MainActivity;
import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.TrackableFragment;
import com.dorlezo.transplantbuddy.TransplantApplication;
import com.dorlezo.transplantbuddy.api.models.Haemodialysis;
import com.dorlezo.transplantbuddy.api.models.MeasurementsPageResponse;
import com.dorlezo.transplantbuddy.api.models.Patient;
import com.dorlezo.transplantbuddy.api.models.patient_measurement.PatientMeasurement;
import com.dorlezo.transplantbuddy.articles.ArticlesActivity;
import com.dorlezo.transplantbuddy.bluetooth.BluetoothUtils;
import com.dorlezo.transplantbuddy.bluetooth.device_list.DeviceListFragment;
import com.dorlezo.transplantbuddy.calendar.MeasurementUpdateEvent;
import com.dorlezo.transplantbuddy.db.DatabaseManager;
import com.dorlezo.transplantbuddy.event_bus.BusProvider;
import com.dorlezo.transplantbuddy.home.HomeFragment;
import com.dorlezo.transplantbuddy.my_data.data_report.CreateReportDialogFragment;
import com.dorlezo.transplantbuddy.my_data.data_report.ReportPreviewActivity;
import com.dorlezo.transplantbuddy.my_data.import_data.BarcodeScannerActivity;
import com.dorlezo.transplantbuddy.my_data.pulse_ox.PulseOxActivity;
import com.dorlezo.transplantbuddy.my_data.spirometer.SpirometerActivity;
import com.dorlezo.transplantbuddy.tracker.UserAction;
import com.dorlezo.transplantbuddy.tracker.UserTracker;
import com.dorlezo.transplantbuddy.utils.MeasurementFieldsUtils;
import com.dorlezo.transplantbuddy.utils.PermissionUtils;
import com.dorlezo.transplantbuddy.utils.SingleDialog;
import com.dorlezo.transplantbuddy.utils.Utils;
import com.dorlezo.transplantbuddy.utils.UtilsKtKt;
import com.dorlezo.transplantbuddy.ux_service.configuration.MyDataRequestFieldsConfigLoader;
import com.dorlezo.transplantbuddy.ux_service.configuration.ShareMyDataConfigLoader;
import com.dorlezo.transplantbuddy.ux_service.configuration.UxServiceConfigLoader;
import com.dorlezo.transplantbuddy.volley.AuthRequest;
import com.dorlezo.transplantbuddy.volley.MeasurementsPageRequest;
import com.dorlezo.transplantbuddy.volley.StoredPatientRequest;
import com.dorlezo.transplantbuddy.api.ApiConstants;
import com.zalsaren.spirobanksmartsdk.DeviceManager;
import com.squareup.otto.Subscribe;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Stack;

/**
 * The fragment is its own click listener for the toolbar buttons and the activity's share button,
 * and its own listener for every measurement page response.
 */
public class MyDataFragment extends TrackableFragment implements View.OnClickListener, Response.Listener<MeasurementsPageResponse> {

    public static final String ARG_TRACKING_IDENTIFIER = "screenName";
    public static final String ARG_URI_IDENTIFIER = "uri-identifier";
    public static final String ARG_REQUESTED_MEASUREMENTS = "requested-measurements";

    /**
     * Request codes that route results back to onActivityResult and onRequestPermissionsResult;
     * each must stay distinct from the others.
     */
    private static final int REQUEST_CODE_SCAN_BARCODE = 2;
    private static final int REQUEST_CODE_CAMERA_PERMISSION = 3;
    private static final int REQUEST_CODE_ENABLE_BT = 4;
    private static final int REQUEST_CODE_BREATHLESSNESS = 5;
    /**
     * Used as the request code when the storage permission is asked for in
     * showPermissionExplanationDialog.
     */
    private static final int REQUEST_READ_EXTERNAL_PERMISSION = 6;
    /**
     * Preference flag that defaults to true, so only the first refused storage check shows the
     * explanation dialog. Each later refusal goes straight to the dialog that points to settings.
     */
    private static final String PREF_FIRST_STORAGE_ACCESS_REQUEST = "storage-access";
    /**
     * Argument key read in onViewCreated; its value must be one of the kinds listed in
     * hasRequestedMeasurement to affect which tab is chosen.
     */
    public static String SELECTED_ITEM = "scroll-position";
    /**
     * Tab tags, which FragmentTabHost also uses as fragment tags, so onResponse can find the
     * visible GraphTabFragment by them.
     */
    public static final String TAG_DAY = "day";
    public static final String TAG_WEEK = "week";
    public static final String TAG_MONTH = "month";
    public static final String TAG_YEAR = "year";
    private static final String STATE_TAB = "selected-tab";

    private FragmentTabHost tabHost;

    /**
     * Null until the user presses a tab or a tab is chosen after loading; once set it is kept and
     * reused on later loads.
     */
    private String currentTab;
    /**
     * One-shot task handed from onRequestPermissionsResult to onResume.
     */
    private Runnable runOnResume;
    /**
     * Created lazily by addPendingAction. onResume pops only the top entry, so if two actions are
     * queued, only the one added last runs on that resume.
     */
    private Stack<Integer> pendingActions = null;
    private UxServiceConfigLoader<String[]> measurementRequestFieldsConfig =  new MyDataRequestFieldsConfigLoader();
    /**
     * Page size passed with the first request only; later pages come from the server's next-page
     * URL.
     */
    private final int PAGE_SIZE = 1000;

    /**
     * Set from the first record returned by fetchDialysis, when there is one.
     */
    private Haemodialysis haemodialysis;
    /**
     * Non-null only while a multi-page load is in progress; it holds the last page received so its
     * next-page URL can be followed.
     */
    private MeasurementsPageResponse currentPage;
    /**
     * Accumulates every page of the current load. When empty, onResume starts a new fetch.
     */
    private ArrayList<PatientMeasurement> patientMeasurements = new ArrayList<>();
    private String selectedItem;

    public ArrayList<PatientMeasurement> getPatientMeasurements() {
        return patientMeasurements;
    }

    public String getSelectedItem() {
        return selectedItem;
    }

    /**
     * The identifier is compared in onCreate with the create-report URI string, which opens the
     * report dialog straight away.
     */
    public static MyDataFragment newInstance(String uriIdentifier) {
        Bundle args = new Bundle(1);
        args.putString(ARG_URI_IDENTIFIER, uriIdentifier);
        MyDataFragment instance = new MyDataFragment();
        instance.setArguments(args);
        return instance;
    }

    public static MyDataFragment newInstance() {
        return new MyDataFragment();
    }

    public MyDataFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The argument is cleared after it is read, because arguments outlive recreation; without
        // that, rotating the screen would open the report dialog again.
        if (getArguments() != null) {
            String uri = getArguments().getString(ARG_URI_IDENTIFIER);
            getArguments().putString(ARG_URI_IDENTIFIER, null);
            if (uri != null && uri.equals(getString(R.string.uri_create_data_report))) {
                showCreateReport();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_data, container, false);

        tabHost = (FragmentTabHost) view.findViewById(android.R.id.tabhost);
        tabHost.setup(getActivity(), getChildFragmentManager(), android.R.id.tabcontent);
        // Kept hidden until all measurement pages have arrived or a request fails.
        tabHost.setVisibility(View.GONE);

        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                View currentTab = tabHost.getCurrentTabView();
                // Only a pressed tab is stored, so selections the code makes itself, such as the
                // first tab picked automatically when tabs are added, do not count as a user
                // choice.
                if (currentTab.isPressed()) {
                    MyDataFragment.this.currentTab = tabId;
                }
            }
        });
        tabHost.setup(getActivity(), getChildFragmentManager(), android.R.id.tabcontent);

        // All four tabs host the same fragment class with no arguments; only the tag tells them
        // apart.
        tabHost.addTab(tabHost.newTabSpec(TAG_DAY).setIndicator(getString(R.string.day)), GraphTabFragment.class, null);
        tabHost.addTab(tabHost.newTabSpec(TAG_WEEK).setIndicator(getString(R.string.week)), GraphTabFragment.class, null);
        tabHost.addTab(tabHost.newTabSpec(TAG_MONTH).setIndicator(getString(R.string.month)), GraphTabFragment.class, null);
        tabHost.addTab(tabHost.newTabSpec(TAG_YEAR).setIndicator(getString(R.string.year)), GraphTabFragment.class, null);


        // Patient accounts do not see this toolbar; other accounts see its title, logout and
        // articles controls.
        if (getTransplantApplication().getAccountManager().isPatient()) {
            view.findViewById(R.id.toolbar).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.toolbar).setVisibility(View.VISIBLE);
        }

        view.findViewById(R.id.btnLogout).setOnClickListener(this);
        view.findViewById(R.id.btnArticles).setOnClickListener(this);
        ((TextView) view.findViewById(R.id.tvTitle)).setText(getActivity().getTitle());
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // May store null, in which case a tab is chosen again after the next load.
        outState.putString(STATE_TAB, currentTab);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showProgress();
        // On recreation the saved tab is selected and the spinner hidden at once; a fetch started
        // later in onResume shows it again.
        if (savedInstanceState != null) {
            currentTab = savedInstanceState.getString(STATE_TAB);
            tabHost.setCurrentTabByTag(currentTab);
            dismissProgress();
        }
        Bundle bundle = getArguments();
        if (bundle != null) {
            selectedItem = bundle.getString(SELECTED_ITEM);
        }
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).selectMyData();
        }
        // Registration follows the view lifecycle, so onMeasurementChange runs only while tabHost
        // exists. fetchMeasurements dereferences it, and onDestroyView sets it to null.
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        BusProvider.getInstance().unregister(this);
        tabHost = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops in-flight page requests so no response arrives while the fragment is paused.
        cancelRequests();
        if (currentPage != null) {
            // Paging was interrupted, so the partial list is dropped and onResume loads it again.
            patientMeasurements = new ArrayList<>();
        }
        // The share button belongs to the activity layout. It is hidden and detached here, and
        // onResume shows it again only when the share configuration allows it.
        if (getActivity() instanceof MainActivity) {
            Button btnShare = (Button) ((MainActivity) getActivity()).findViewById(R.id.btnShare);
            btnShare.setVisibility(View.GONE);
            btnShare.setOnClickListener(null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        ShareMyDataConfigLoader shareMyDataConfig = new ShareMyDataConfigLoader();

        // A queued scan or spirometer action is started only once the fragment is resumed; ids
        // other than these two are popped and ignored.
        if (pendingActions != null && pendingActions.size() != 0) {
            switch (pendingActions.pop()) {
                case R.id.action_menu_add_qr_code:
                    performScanBarcode();
                    break;

                case R.id.action_menu_spirometer_measurement:
                    performSpirometerMeasurement();
                    break;
            }
        }
        // The task is taken and cleared before it runs, so it runs once even if running it queues
        // another.
        if (runOnResume != null) {
            Runnable temp = runOnResume;
            runOnResume = null;
            temp.run();
        }

        // Clearing the cursor makes any fetch from here start at the first page instead of
        // following a stale next-page URL.
        if (isAdded()) {
            currentPage = null;
        }
        // A list that is already full is shown without a network call, for example on returning
        // from another screen after a completed load.
        if (patientMeasurements.isEmpty()) {
            if(UtilsKtKt.isNetworkAvailable(getContext())) {
                fetchPatientAndMeasurements();
            } else {
                SingleDialog.showErrorDialog(getContext(), R.string.no_internet);
            }
        } else {
            dismissProgress();
            tabHost.setVisibility(View.VISIBLE);

            // With no stored choice, a selected measurement kind picks the shortest period that
            // contains one of its values; otherwise the week tab is used.
            if(currentTab == null) {
                if(selectedItem != null) {
                    currentTab = getNonEmptyPeriod();
                } else {
                    currentTab = TAG_WEEK;
                }

            }

            tabHost.setCurrentTabByTag(currentTab);
        }
        if (getActivity() instanceof MainActivity) {
            MainActivity activity = (MainActivity) getActivity();
            // The share button appears only when the share configuration loads as true.
            if(shareMyDataConfig.loadConfig(getContext())) {
                Button btnShare = (Button) activity.findViewById(R.id.btnShare);
                btnShare.setVisibility(View.VISIBLE);
                btnShare.setOnClickListener(this);
            }
        }
    }

    /**
     * Loads the patient record first, because its condition type decides whether a dialysis
     * request comes before the measurements.
     */
    private void fetchPatientAndMeasurements()
    {
        final TransplantApplication application = getTransplantApplication();
        final String profileToken = application.getAccountManager().getProfileToken();
        DatabaseManager databaseManager = application.getDatabaseManager();
        sendRequest(new StoredPatientRequest(databaseManager,
                ApiConstants.PATIENT_API,  new Response.Listener<Patient[]>()
        {
            @Override
            public void onResponse(Patient[] response)
            {
                // The dialysis branch needs a patient account, at least one returned patient, and
                // a first patient whose condition type name is exactly "haemodialysis"; every
                // other case goes straight to measurements.
                if (getTransplantApplication().getAccountManager().isPatient() && response.length > 0 && response[0].getConditionTypeName(getTransplantApplication()).equals("haemodialysis"))
                {
                    fetchDialysis();
                }
                else
                {
                    fetchMeasurements();
                }
            }
        }, this).setAuthorizationToken(profileToken));
    }

    void reloadMeasurements() {
        // The list is replaced before fetching, so a reload starts empty instead of appending to
        // old results. While paused, the fetch is left to onResume, which finds the list empty.
        currentPage = null;
        patientMeasurements = new ArrayList<>();
        if (isResumed()) fetchMeasurements();
    }

    /**
     * Starts or continues a paged load. With no cursor it requests the first page, and with a
     * cursor it follows the next-page URL. Each response comes back to onResponse, which calls
     * this method again until the pages run out.
     */
    private void fetchMeasurements() {
        showProgress();
        tabHost.setVisibility(View.GONE);
        // The window starts one year before now; a fetch made on any day asks for measurements
        // from the same day a year earlier onward.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.YEAR, -1);
        String profileToken = getTransplantApplication().getAccountManager().getProfileToken();
        MeasurementFieldsUtils.Companion.newInstance(getTransplantApplication());
        // Without a context, for example after detaching, no request is sent.
        if (getContext() != null) {
            if (currentPage == null) {
                Class<MeasurementsPageResponse> classOfT = MeasurementsPageResponse.class;
                String[] fields = measurementRequestFieldsConfig.loadConfig(getContext());
                MeasurementsPageRequest<MeasurementsPageResponse> request = new MeasurementsPageRequest<>
                        (profileToken, classOfT, this, this, PAGE_SIZE, "time", calendar.getTime(), fields);
                sendRequest(request);
            } else if (currentPage.getNextPageURL() != null) {
                MeasurementsPageRequest<MeasurementsPageResponse> request = new MeasurementsPageRequest<>(currentPage.getNextPageURL(),
                        profileToken, MeasurementsPageResponse.class,  this, this);
                sendRequest(request);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // A successful scan posts an update event, which this fragment receives through
            // onMeasurementChange and answers with a full reload.
            case REQUEST_CODE_SCAN_BARCODE:
                if (resultCode == Activity.RESULT_OK) {
                    BusProvider.getInstance().post(new MeasurementUpdateEvent(null, 1));
                }
                break;

            // After Bluetooth is switched on, the spirometer pairing check runs.
            case REQUEST_CODE_ENABLE_BT:
                if(resultCode == Activity.RESULT_OK) {
                    checkSpirometerDevice();
                }
                break;

            case REQUEST_CODE_BREATHLESSNESS:
                if (resultCode == Activity.RESULT_OK) {
                    Toast.makeText(getContext(), R.string.measurement_added, Toast.LENGTH_SHORT).show();
                }
                break;
        }


    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_CODE_CAMERA_PERMISSION:
                // On a grant, this does the same tracking and scanner launch as performScanBarcode
                // and also records that the camera was allowed.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    UserTracker userTracker = getUserTracker();
                    userTracker.cameraPermitted(true);
                    userTracker.recordAction(UserAction.QR_READING);
                    Intent intent = new Intent(getActivity(), BarcodeScannerActivity.class);
                    startActivityForResult(intent, REQUEST_CODE_SCAN_BARCODE);
                } else {
                    Toast.makeText(getActivity(), R.string.camera_permission_explaination, Toast.LENGTH_SHORT).show();
                    getTransplantApplication().getUserTracker().cameraPermitted(false);
                }
                break;
            case REQUEST_READ_EXTERNAL_PERMISSION:
                // The outcome is not acted on here but deferred to onResume, so the report dialog
                // or the denial dialog is shown only once the fragment has resumed.
                runOnResume = new Runnable() {
                    @Override
                    public void run() {
                        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                            showCreateReport();
                        } else {
                            showStorageAccessDeniedDialog();
                        }
                    }
                };
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnLogout: {
                createAndShowLogoutWarningAlertDialog();
            }
            break;

            case R.id.btnArticles: {
                presentArticles();
            }
            break;

            // This view is the activity's share button, attached in onResume.
            case R.id.btnShare:
                readStoragePermissionAndDisplayGenerateReport();
                break;
        }
    }

    /**
     * If the camera is already allowed the scanner starts now; otherwise the flow continues in
     * onRequestPermissionsResult.
     */
    private void performScanBarcode() {
        PermissionUtils permissions = new PermissionUtils(getActivity());
        if (permissions.isCameraPermitted()) {
            getTransplantApplication().getUserTracker().recordAction(UserAction.QR_READING);
            Intent intent = new Intent(getActivity(), BarcodeScannerActivity.class);
            startActivityForResult(intent, REQUEST_CODE_SCAN_BARCODE);
        } else {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CODE_CAMERA_PERMISSION);
        }
    }

    /**
     * When Bluetooth is off, the user is asked to turn it on and the device check waits for
     * onActivityResult; otherwise the check runs now.
     */
    private void performSpirometerMeasurement() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (!adapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_CODE_ENABLE_BT);
        } else {
            checkSpirometerDevice();
        }
    }

    private void performPulseOxMeasurement() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if(!adapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_CODE_ENABLE_BT);
        } else {
            checkPulseOxDevice();
        }
    }

    /**
     * Queues a menu action to run in the next onResume; see pendingActions for the order rules.
     */
    public void addPendingAction(int actionId) {
        if (pendingActions == null) {
            pendingActions = new Stack<>();
        }
        pendingActions.add(actionId);
    }

    /**
     * A spirometer known from an earlier connection sends the main screen to the home page and
     * opens the measurement activity. Without one, the user is told to pair and is shown the
     * device list. Both paths need the host to be MainActivity.
     */
    private void checkSpirometerDevice() {
        if (DeviceManager.getInstance(getContext()).getLastConnectedDeviceInfo(getContext())!=null) {
            ((MainActivity)getActivity()).showFragment(new HomeFragment());
            Intent intent = new Intent(getActivity(), SpirometerActivity.class);
            startActivity(intent);
        } else {
            Toast.makeText(getContext(), R.string.must_have_paired, Toast.LENGTH_LONG).show();
            ((MainActivity)getActivity()).showFragment(new DeviceListFragment());
        }
    }

    /**
     * Same flow as checkSpirometerDevice, but the paired pulse oximeter is looked up in the app's
     * shared preferences.
     */
    private void checkPulseOxDevice() {
        if (BluetoothUtils.hasPairedPulseOximeter(getTransplantApplication().getSharedPreferences())) {
            ((MainActivity)getActivity()).showFragment(new HomeFragment());
            Intent intent = new Intent(getActivity(), PulseOxActivity.class);
            startActivity(intent);
        } else {
            Toast.makeText(getContext(), R.string.must_have_paired, Toast.LENGTH_LONG).show();
            ((MainActivity)getActivity()).showFragment(new DeviceListFragment());
        }
    }

    /**
     * Bus callback, received between onViewCreated and onDestroyView.
     */
    @Subscribe

    public void onMeasurementChange(MeasurementUpdateEvent event) {
        reloadMeasurements();
    }

    @Override
    public void onResponse(MeasurementsPageResponse response) {
        Log.d("MyDataFragment", "Response received");
        if (getView() == null || !isAdded() || getActivity().isFinishing()) {
            return;
        }
        Log.d("MyDataFragment", "Response will be handled");
        currentPage = response;
        patientMeasurements.addAll(currentPage.getResults());

        if (currentPage.getNextPageURL() != null) {
            fetchMeasurements();
        }
        else {
            // The last page clears the cursor, so a later fetch starts from the first page again.
            currentPage = null;
            tabHost.setVisibility(View.VISIBLE);
            if(currentTab == null) {
                if(selectedItem != null) {
                    currentTab = getNonEmptyPeriod();
                } else {
                    currentTab = TAG_WEEK;
                }
            }
            tabHost.setCurrentTabByTag(currentTab);
            dismissProgress();
            // The child fragment for the chosen tab may not exist yet, in which case no refresh is
            // made.
            GraphTabFragment fragment = (GraphTabFragment) getChildFragmentManager().findFragmentByTag(currentTab);
            if (fragment != null) {
                fragment.updateView();
            }
        }
    }

    /**
     * On failure the tabs are shown anyway with whatever pages had already been appended, and the
     * spinner is removed so the screen is not left loading.
     */
    @Override
    protected void onError(String message) {
        super.onError(message);
        tabHost.setVisibility(View.VISIBLE);
        dismissProgress();
    }

    /**
     * Both progress helpers need a created view, so they must not be called before onViewCreated
     * or after onDestroyView.
     */
    void showProgress() {
        getView().findViewById(R.id.lProgress).setVisibility(View.VISIBLE);
    }

    void dismissProgress() {
        getView().findViewById(R.id.lProgress).setVisibility(View.GONE);
    }

    /**
     * Walks the list in order and stops at the first measurement of the selected kind that is
     * newer than 30 days. It returns week if that measurement is newer than 7 days, and month
     * otherwise, so the order of the list matters: a match 20 days old listed before one 3 days
     * old gives month. No match within 30 days gives year, and a time that fails to parse is
     * rethrown unchecked. Callers invoke it only when selectedItem is non-null, which
     * hasRequestedMeasurement needs for its switch.
     */
    private String getNonEmptyPeriod(){
        if (patientMeasurements != null) {
            Calendar weekAgo = Utils.getDatePlusDayOffset(-7);
            Calendar monthAgo = Utils.getDatePlusDayOffset(-30);
            try {
                for (PatientMeasurement measurement : patientMeasurements) {
                    if(hasRequestedMeasurement(measurement)) {
                        if (measurement.getTimeParsed().after(weekAgo.getTime())) {
                            return TAG_WEEK;
                        }
                        if (measurement.getTimeParsed().after(monthAgo.getTime())) {
                            return TAG_MONTH;
                        }
                    }
                }
                return TAG_YEAR;
            } catch (ParseException e) {
                throw new RuntimeException(e);
            }
        }
        return TAG_YEAR;
    }

    /**
     * Matches selectedItem to the field that holds that kind of value. Blood pressure needs both
     * readings, and an unknown kind never matches, which makes getNonEmptyPeriod return year.
     */
    private boolean hasRequestedMeasurement(PatientMeasurement measurement){
        switch (selectedItem){
            case "heart-rate":
                return (measurement.getHeartRate() != null);
            case "blood-pressure":
                return (measurement.getBpDiastolic() != null && measurement.getBpSystolic() != null);
            case "creatinine":
                return (measurement.getCreatinine() != null);
            case "fvc":
                return (measurement.getFvc() != null);
            case "esr":
                return (measurement.getEsr() != null);
            case "tacrolimus":
                return (measurement.getCniTrough() != null);
            case "kidney-function":
                return (measurement.getGfr() != null);
            case "hemoglobin":
                return (measurement.getHemoglobin() != null);
            case "crp":
                return (measurement.getCrp() != null);
            case "white-cells":
                return (measurement.getWhiteCells() != null);
            case "temperature":
                return (measurement.getTemperature() != null);
            case "oxygen-rate":
                return (measurement.getOxygenRate() != null);
            case "weight":
                return (measurement.getWeight() != null);
            case "psa":
                return (measurement.getPsa() != null);
            case "phosphate":
                return (measurement.getPhosphate() != null);
            case "breathlessness":
                return (measurement.getDyspnea() != null);
            case "pulse-ox":
                return (measurement.getPulseOx() != null);
            case "fev1":
                return (measurement.getFev1() != null);
            case "fef2575":
                return (measurement.getFef2575() != null);
        }

        return false;
    }

    private void showCreateReport() {
        getTransplantApplication().getUserTracker().recordAction(UserAction.SHARE);
        // Records a share action and shows the report dialog on the activity's fragment manager
        // without a tag.
        CreateReportDialogFragment.newInstance().show(getActivity().getSupportFragmentManager(), null);
    }

    /**
     * Opens the preview screen, passing the file path under the "pdf-report-path" extra.
     */
    public void showGeneratedReport(String reportPath) {
        Intent intent = new Intent(getActivity(), ReportPreviewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("pdf-report-path", reportPath);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    private void showPermissionExplanationDialog() {
        // Pressing OK starts the permission request whose answer comes back in
        // onRequestPermissionsResult.
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.storage_permission_explanation)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, REQUEST_READ_EXTERNAL_PERMISSION);
                    }
                }).show();
    }

    private void showStorageAccessDeniedDialog() {
        // The settings button opens this app's details page in system settings through a
        // "package:" URI, since a refused permission can then only be granted there.
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.storage_permission_denied)
                .setNegativeButton(R.string.no_thanks, null)
                .setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                }).show();
    }

    /**
     * From Android M on, the permission is checked at run time. Granted opens the report dialog;
     * the first refusal shows the explanation and clears the flag, and later refusals show the
     * settings dialog. Before M, permissions are granted at install, so the dialog opens directly.
     */
    private void readStoragePermissionAndDisplayGenerateReport() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                showCreateReport();
            } else {
                BaseActivity activity = (BaseActivity) getActivity();
                if (activity.getTransplantApplication().getSharedPreferences().getBoolean(PREF_FIRST_STORAGE_ACCESS_REQUEST, true)) {
                    showPermissionExplanationDialog();
                    activity.getTransplantApplication().getSharedPreferences().edit()
                            .putBoolean(PREF_FIRST_STORAGE_ACCESS_REQUEST, false).apply();
                } else {
                    showStorageAccessDeniedDialog();
                }
            }
        } else {
            showCreateReport();
        }
    }




    /**
     * Logging out happens only through the dialog's positive button; the negative button just
     * closes it.
     */
    private void createAndShowLogoutWarningAlertDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setMessage(R.string.friend_logout)
                .setNegativeButton(R.string.stay_logged_in, null)
                .setPositiveButton(R.string.logout, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        logout();
                    }
                });

        builder.show();
    }

    private void presentArticles() {
        Intent intent = new Intent(getActivity(), ArticlesActivity.class);
        startActivity(intent);
    }

    /**
     * Stores the first dialysis record if the response has any, then loads measurements in every
     * case, including an empty or null response.
     */
    private void fetchDialysis()
    {
        sendRequest(new AuthRequest<>(ApiConstants.HAEMODIALYSIS_API, getTransplantApplication().getAccountManager().getProfileToken(),
                Haemodialysis[].class, new Response.Listener<Haemodialysis[]>()
        {
            @Override
            public void onResponse(Haemodialysis[] response)
            {
                if(response != null && response.length > 0 ){
                    haemodialysis = response[0];
                }
                fetchMeasurements();
            }
        }, this));
    }


    @Override
    public String toString() {
        return "MyData";
    }
}
