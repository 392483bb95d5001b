package com.dorlezo.transplantbuddy;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.JobIntentService;
import androidx.fragment.app.Fragment;

import com.dorlezo.transplantbuddy.bluetooth.BluetoothDeviceService;
import com.dorlezo.transplantbuddy.deep_link.DeepLinkUtils;
import com.dorlezo.transplantbuddy.home.DeviceLocationManager;
import com.dorlezo.transplantbuddy.home.HomeFragment;
import com.dorlezo.transplantbuddy.more_menu.MoreMenuFragment;
import com.dorlezo.transplantbuddy.my_data.MyDataFragment;
import com.dorlezo.transplantbuddy.my_data.measurement_alerts.MeasurementAlertsSynchronizeService;
import com.dorlezo.transplantbuddy.navigation_bar.NavigationBarFragment;
import com.dorlezo.transplantbuddy.notifications.NotificationScheduleService;
import com.dorlezo.transplantbuddy.on_boarding.dystonia.symptoms.SelectSymptomsFragment;
import com.dorlezo.transplantbuddy.survey_notifications.SurveyNotificationsActivity;
import com.dorlezo.transplantbuddy.survey_notifications.SurveyNotificationsRepository;
import com.dorlezo.transplantbuddy.tasks.TasksFragment;
import com.dorlezo.transplantbuddy.utils.PermissionUtils;
import com.dorlezo.transplantbuddy.utils.uri.UriResolver;
import com.dorlezo.transplantbuddy.utils.uri.UriTarget;
import com.dorlezo.transplantbuddy.ux_service.jobs.FetchFabMenuConfiguration;

/**
 * The launcher. A logged-out user is sent to the login screens; a logged-in one gets the main
 * screen: the toolbar, the screens in R.id.container and the bottom navigation with Home first.
 */
public class MainActivity extends BaseActivity implements HomeFragment.HomeFragmentDelegate,
        MoreMenuFragment.MoreMenuFragmentDelegate, SelectSymptomsFragment.SelectSymptomsFragmentDelegate {

    /**
     * The air-quality card on the main screen does not pop up the location settings dialog by
     * itself; the user opens it by tapping the card.
     */
    public static final boolean SHOW_CHANGE_LOCATION_SETTINGS_DIALOG = false;

    private static final int REQUEST_CODE_LOCATION_PERMISSION = 1;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!getTransplantApplication().getAccountManager().isLoggedIn()) {
            goToLogin();
            return;
        }
        setContentView(R.layout.activity_main);
        findViewById(R.id.btnNotifications).setOnClickListener(
                v -> startActivity(new Intent(this, SurveyNotificationsActivity.class)));
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.navigationBar, new NavigationBarFragment())
                    .commit();
            // The FAB menu's items as the server lists them for this account (fab_menu_items).
            JobIntentService.enqueueWork(this, FetchFabMenuConfiguration.class, FetchFabMenuConfiguration.JOB_ID,
                    new Intent(this, FetchFabMenuConfiguration.class));
            // Drug-reminder alarms: the first sync; the service then refreshes itself every 12 h.
            JobIntentService.enqueueWork(this, NotificationScheduleService.class, NotificationScheduleService.JOB_ID,
                    new Intent(this, NotificationScheduleService.class));
            // The paired monitors' readings: the service reconnects the saved devices.
            startService(BluetoothDeviceService.createIntent(this));
            // The measurement thresholds checked after each new reading.
            MeasurementAlertsSynchronizeService.Companion.run(this);
        }
    }

    /**
     * By now the navigation bar has shown Home, so a screen asked for by the intent replaces it.
     */
    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (savedInstanceState == null && !isFinishing()) {
            handleIntent(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!isFinishing()) {
            fetchNotificationsNumber();
        }
    }

    private void handleIntent(Intent intent) {
        if (DeepLinkUtils.DL_ACTION_BLOOD_PRESSURE.equals(intent.getAction())) {
            showFragment(MyDataFragment.newInstance());
        } else if (DeepLinkUtils.DL_ACTION_TASKS.equals(intent.getAction())) {
            showFragment(TasksFragment.newInstance());
        } else {
            UriResolver resolver = new UriResolver.Creator(intent).create();
            if (resolver.hasTarget()) {
                UriTarget target = resolver.getTarget();
                if (target instanceof Fragment) {
                    showFragment((Fragment) target);
                } else {
                    startActivity(target.createIntent(this));
                }
            }
        }
    }

    /**
     * Shows the number of outstanding surveys on the notifications button.
     */
    @Override
    public void fetchNotificationsNumber() {
        new SurveyNotificationsRepository(getTransplantApplication()).makeSurveyNotificationRequest(
                surveys -> showNotificationsNumber(surveys.length),
                error -> showNotificationsNumber(0));
    }

    private void showNotificationsNumber(int number) {
        Button btnNotifications = findViewById(R.id.btnNotifications);
        btnNotifications.setText(String.valueOf(number));
        btnNotifications.setVisibility(number > 0 ? View.VISIBLE : View.GONE);
    }

    private NavigationBarFragment getNavigationBar() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.navigationBar);
        return fragment != null && fragment.getView() != null ? (NavigationBarFragment) fragment : null;
    }

    public void selectHome() {
        if (getNavigationBar() != null) getNavigationBar().selectHome();
    }

    public void selectMyData() {
        if (getNavigationBar() != null) getNavigationBar().selectMyData();
    }

    public void selectSurveys() {
        if (getNavigationBar() != null) getNavigationBar().selectSurveys();
    }

    @Override
    public void selectMoreMenu() {
        if (getNavigationBar() != null) getNavigationBar().selectMoreMenu();
    }

    @Override
    public void showToolbarAndBottomNav(boolean show) {
        int visibility = show ? View.VISIBLE : View.GONE;
        findViewById(R.id.toolbar).setVisibility(visibility);
        findViewById(R.id.navigationBar).setVisibility(visibility);
        View container = findViewById(R.id.container);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) container.getLayoutParams();
        params.bottomMargin = show ? getResources().getDimensionPixelSize(R.dimen.navigation_bar_height) : 0;
        container.setLayoutParams(params);
    }

    /**
     * Puts a screen's own view in the toolbar in place of its default content; null restores it.
     */
    public void updateToolbar(@Nullable View toolbarView) {
        ViewGroup customView = findViewById(R.id.toolbarCustomView);
        if (customView == null) {
            return;
        }
        customView.removeAllViews();
        if (toolbarView != null) {
            customView.addView(toolbarView);
        }
        findViewById(R.id.toolbarDefault).setVisibility(toolbarView == null ? View.VISIBLE : View.GONE);
    }

    /**
     * Back from the air-quality card's location settings (dialog or settings screen).
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == DeviceLocationManager.REQUEST_CODE_CHECK_LOCATION_SETTINGS) {
            boolean enabled = new PermissionUtils(this).isLocationEnabled();
            getTransplantApplication().getUserTracker().locationServiceEnabled(enabled);
            if (enabled) {
                reloadHome();
            }
        }
    }

    /**
     * The answer to the home cards' location permission request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE_LOCATION_PERMISSION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            reloadHome();
        }
    }

    private void reloadHome() {
        if (getSupportFragmentManager().findFragmentById(R.id.container) instanceof HomeFragment) {
            showFragment(HomeFragment.newInstance());
        }
    }
}
