/*
 * Checks how the floating action menu's item list is fetched, stored and chosen. runQueuedWork
 * asserts that MainActivity left a job with FetchFabMenuConfiguration.JOB_ID pending, then runs
 * the service's onHandleWork itself on a worker thread. FabMenuItemsConfigLoader then gives the
 * list in effect. The tests cover the server's list for a lung-transplant account, a failed fetch
 * keeping that list, a covid-19 condition list, an added pulse oximeter item, and a stored list
 * overriding the default unless it is empty.
 */
package com.dorlezo.transplantbuddy.ux_service.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.dorlezo.transplantbuddy.MainActivity;
import com.dorlezo.transplantbuddy.TestBackend;
import com.dorlezo.transplantbuddy.TransplantApplication;
import com.dorlezo.transplantbuddy.bluetooth.BluetoothUtils;
import com.dorlezo.transplantbuddy.ux_service.configuration.FabMenuItemsConfigLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FetchFabMenuConfigurationTest {
    private TransplantApplication app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        TestBackend.get();
        app = TransplantApplication.getInstance();
        prefs = app.getSharedPreferences();
    }

    /** The work MainActivity queued, run as the job scheduler would: off the main thread. */
    private void runQueuedWork() {
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Fails if MainActivity's setup did not schedule the job; the scheduler only finds the job
        // here and does not run it.
        assertTrue(scheduler.getAllPendingJobs().stream()
                .anyMatch(job -> job.getId() == FetchFabMenuConfiguration.JOB_ID));
        FetchFabMenuConfiguration service = Robolectric.buildService(FetchFabMenuConfiguration.class).create().get();
        // Calls onHandleWork directly with an empty intent, on a worker thread as the scheduler
        // would.
        TestBackend.runOnWorker(() -> service.onHandleWork(new Intent()));
    }

    @Test
    public void mainScreenFetchesTheServersMenuForTheAccount() {
        TestBackend.login("lung-transplant");
        Robolectric.buildActivity(MainActivity.class).setup();
        runQueuedWork();
        // After the fetch, the list in effect is exactly these five items, in this order.
        assertEquals(Arrays.asList("add_zalsaren", "add_pulse_ox", "add_data_manually", "add_medication", "add_appointment"),
                new FabMenuItemsConfigLoader().loadConfig(app));

        // A failed fetch keeps the stored list.
        prefs.edit().putString("token", "expired").commit();
        // The "token" preference now holds "expired", so this second run's fetch fails; a count of
        // five matches the list stored by the first run.
        runQueuedWork();
        assertEquals(5, new FabMenuItemsConfigLoader().loadConfig(app).size());
    }

    @Test
    public void conditionListAppliesUntilAListIsStored() {
        TestBackend.login("covid-19");
        FabMenuItemsConfigLoader loader = new FabMenuItemsConfigLoader();
        List<String> covid = Arrays.asList("add_data_manually", "add_medication", "add_breathlessness", "add_diarrhoea");
        // With nothing stored, the list comes from the covid-19 condition and has four items.
        assertEquals(covid, loader.loadConfig(app));
        prefs.edit().putBoolean(BluetoothUtils.DEVICE_IDENTIFIER_NONIN, true).commit();
        // Setting the Nonin device preference appends "add_pulse_ox" as the fifth item, at index
        // 4.
        assertEquals("add_pulse_ox", loader.loadConfig(app).get(4));

        loader.storeConfig(app, Collections.singletonList("add_friend"));
        // A stored list replaces the condition list completely.
        assertEquals(Collections.singletonList("add_friend"), loader.loadConfig(app));
        loader.storeConfig(app, Collections.emptyList());
        // An empty stored list does not count, so the four condition items plus the pulse oximeter
        // item, whose preference is still set, make five.
        assertEquals(5, loader.loadConfig(app).size());
    }
}
