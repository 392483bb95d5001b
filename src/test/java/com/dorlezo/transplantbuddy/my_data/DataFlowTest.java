/*
 * Robolectric tests for the step-by-step measurement flow started from the home feed's first card.
 * Each step is answered, skipped or backed out of through the flow's buttons, and after each click
 * the main looper is advanced one second. Once the flow finishes, stored reads back what the
 * backend holds. The number of steps depends on the login and on whether a matching Bluetooth
 * device is paired. The tests also check the confirmation shown when leaving would lose answers
 * and that state survives a saved-and-restored instance.
 */
package com.dorlezo.transplantbuddy.my_data;

import static com.dorlezo.transplantbuddy.my_data.AddDataTest.stored;
import static com.dorlezo.transplantbuddy.my_data.MyDataGraphsTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.dorlezo.transplantbuddy.MainActivity;
import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.TestBackend;
import com.dorlezo.transplantbuddy.api.models.patient_measurement.PatientMeasurement;
import com.dorlezo.transplantbuddy.event_bus.BusProvider;
import com.dorlezo.transplantbuddy.event_bus.ModelEvent;
import com.dorlezo.transplantbuddy.home.card_view.adapter.MeasurementFlowViewHolder;
import com.dorlezo.transplantbuddy.my_data.data_flow.AddDataFlowActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.google.gson.Gson;

import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class DataFlowTest {

    @Before
    public void setUp() {
        TestBackend.get();
        TestBackend.login("covid-19");
    }

    /** Taps the measurement-flow card that heads the covid-19 home feed and opens the flow. */
    static AddDataFlowActivity openFlow() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The container's fragment is the home feed; the flow card is expected at the head of its
        // list.
        RecyclerView cards = main.getSupportFragmentManager().findFragmentById(R.id.container).requireView()
                .findViewById(R.id.recyclerView);
        TestBackend.await(() -> cards.getAdapter() != null);
        // Laying the list out creates its child views so the first card can be inspected and
        // clicked.
        MyDataGraphsTest.laidOut(cards);
        assertTrue(cards.getChildViewHolder(cards.getChildAt(0)) instanceof MeasurementFlowViewHolder);
        cards.getChildAt(0).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        AddDataFlowActivity flow = Robolectric.buildActivity(AddDataFlowActivity.class, intent).setup().get();
        idle();
        return flow;
    }

    static void idle() {
        // Advancing one second rather than just draining runs work posted with short delays by the
        // flow's page changes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static String step(AddDataFlowActivity flow) {
        return ((TextView) flow.findViewById(R.id.tvSteps)).getText().toString();
    }

    static void click(AddDataFlowActivity flow, int id) {
        flow.findViewById(id).performClick();
        idle();
    }

    @Test
    public void eachStepIsAnsweredInTurnAndAllArePosted() {
        AddDataFlowActivity flow = openFlow();
        assertEquals("Step 1 of 3", step(flow));
        // Next stays disabled until the step's question is answered.
        assertFalse(flow.findViewById(R.id.btnNext).isEnabled());
        // Answering yes reveals the slider with its minimum-value label.
        click(flow, R.id.cbYes);
        assertEquals(flow.getString(R.string.add_ranged_breathless_min_value_label),
                ((TextView) flow.findViewById(R.id.tvMinValueLabel)).getText().toString());
        ((SeekBar) flow.findViewById(R.id.slider)).setProgress(3);
        click(flow, R.id.btnNext);

        assertEquals("Step 2 of 3", step(flow));
        assertEquals(flow.getString(R.string.add_ranged_diarrhoea_question),
                ((TextView) flow.findViewById(R.id.tvQuestion)).getText().toString());
        // Answering no stores a diarrhoea value of 0 without showing a slider.
        click(flow, R.id.cbNo);
        click(flow, R.id.btnNext);

        assertEquals("Step 3 of 3", step(flow));
        // The rest of the home list: oxygen saturation, temperature, heart rate.
        find(flow.findViewById(R.id.llMeasurements), flow.getString(R.string.oxygen_saturation)).setText("96");
        // On the last step, Next sends all answers and finishes the flow.
        click(flow, R.id.btnNext);

        TestBackend.await(flow::isFinishing);
        assertEquals(4, stored("breathlessness").get(0).getBreathlessness().intValue());
        assertEquals(0, stored("diarrhoea").get(0).getDiarrhoea().intValue());
        assertEquals(96, stored("pulse_ox").get(0).getPulseOx().intValue());
    }

    @Test
    public void skippedStepsSendNothingAndLeavingAsksOnlyWhenAnswersWouldBeLost() {
        AddDataFlowActivity flow = openFlow();
        click(flow, R.id.cbYes);
        // Back with an answer given asks for confirmation; the negative button keeps the flow
        // open.
        flow.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertFalse(flow.isFinishing());

        click(flow, R.id.btnSkip);
        click(flow, R.id.cbYes);
        // Back goes to the answer first (cleared), then the page goes back a step.
        click(flow, R.id.btnBack);
        // The cleared answer leaves Next disabled on that step.
        assertFalse(flow.findViewById(R.id.btnNext).isEnabled());
        flow.onBackPressed();
        idle();
        // The second back goes from step 2 to step 1.
        assertEquals("Step 1 of 3", step(flow));
        click(flow, R.id.btnSkip);
        click(flow, R.id.btnSkip);

        // An untouched rest form is refused, then skipped: the flow ends with nothing sent.
        click(flow, R.id.btnNext);
        assertEquals(flow.getString(R.string.no_data_introduced), ShadowToast.getTextOfLatestToast());
        click(flow, R.id.btnSkip);
        assertTrue(flow.isFinishing());
        // The flow finishes with nothing stored for the skipped questions.
        assertTrue(stored("breathlessness").isEmpty());
    }

    @Test
    public void aPairedOximeterAddsItsReadingFirstAndItIsNotAskedForAgain() {
        BluetoothDevice oximeter = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(oximeter).setName("Nonin 3230");
        // A bonded device with this name adds a device-reading step to the front, making four
        // steps.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(oximeter));
        AddDataFlowActivity flow = openFlow();
        assertEquals("Step 1 of 4", step(flow));
        // The reading arrives as the Bluetooth service hands it on; the results show 10 s later.
        BusProvider.getInstance().post(new ModelEvent<>(
                new Gson().fromJson("{\"pulse_ox\":93,\"heart_rate\":71}", PatientMeasurement.class), 3));
        // Eleven seconds passes the ten-second delay before the reading's results show, so Next
        // can accept them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        click(flow, R.id.btnNext);
        click(flow, R.id.btnSkip);
        click(flow, R.id.btnSkip);

        assertEquals("Step 4 of 4", step(flow));
        // Oxygen saturation already came from the device, so the rest form leaves that field out.
        assertNull(find(flow.findViewById(R.id.llMeasurements), flow.getString(R.string.oxygen_saturation)));
        find(flow.findViewById(R.id.llMeasurements), flow.getString(R.string.temperature)).setText("37.2");
        click(flow, R.id.btnNext);

        TestBackend.await(flow::isFinishing);
        PatientMeasurement pulse = stored("pulse_ox").get(0);
        assertEquals(93, pulse.getPulseOx().intValue());
        // The reading's source is derived from the device's name rather than the manual-entry
        // source.
        assertEquals("nonin-3230", pulse.getSource());
        assertEquals(37.2f, stored("temperature").get(0).getTemperature(), 0.01f);
    }

    @Test
    public void aPercentageOnTheLastStepIsSentAsTypedAfterTheFlowIsRestoredFromSavedState() {
        TestBackend.login("asthma");
        // Built without an intent, the flow uses the asthma login's steps; two skips reach the
        // rest form.
        ActivityController<AddDataFlowActivity> controller = Robolectric.buildActivity(AddDataFlowActivity.class).setup();
        idle();
        click(controller.get(), R.id.btnSkip);
        click(controller.get(), R.id.btnSkip);
        find(controller.get().findViewById(R.id.llMeasurements), controller.get().getString(R.string.enter_fev1_fvc)).setText("75");
        Bundle state = new Bundle();
        // The typed 75 is saved into the state bundle and then restored into a new activity built
        // from it.
        controller.saveInstanceState(state);
        AddDataFlowActivity flow = Robolectric.buildActivity(AddDataFlowActivity.class).setup(state).get();
        idle();
        click(flow, R.id.btnNext);

        TestBackend.await(() -> !stored("fev1_fvc").isEmpty());
        // The restored value is sent on Next and stored as 0.75.
        assertEquals(0.75f, Float.parseFloat(stored("fev1_fvc").get(0).getFev1Fvc()), 0.001f);
    }
}
