/*
 * Pins UnitUtils conversions to worked values in both directions. It also checks that
 * StoredPatientRequest has written the fetched patient to the database by the time its listener
 * runs. That test reads the Patient table from inside the listener and passes the outcome to the
 * test thread through an AtomicReference.
 */
package com.dorlezo.transplantbuddy.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorlezo.transplantbuddy.TestBackend;
import com.dorlezo.transplantbuddy.TransplantApplication;
import com.dorlezo.transplantbuddy.api.ApiConstants;
import com.dorlezo.transplantbuddy.api.models.Patient;
import com.dorlezo.transplantbuddy.volley.StoredPatientRequest;
import com.dorlezo.transplantbuddy.volley.VolleySingleton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** The rules the jobs rest on: unit conversions, what a stored request keeps. */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {
    @Test
    public void unitsConvertBothWays() {
        // 70 kg times about 2.2046 is 154.32 lb, shown with one decimal; 154.32 lb is 11 st and
        // 0.32 lb, which rounds to 0 lb.
        assertEquals("154.3 lbs", UnitUtils.createWeightString(70f, "lb"));
        assertEquals("11 st 0 lb", UnitUtils.createWeightString(70f, "st"));
        // Only element 0 is converted back, and it still lands within 0.01 kg of 70, so it holds
        // the full weight in stones; 11 st alone would give about 69.85 kg.
        assertEquals(70f, UnitUtils.convertToDefaultWeight(UnitUtils.convertFromDefaultWeight(70f, "st")[0], "st"), 0.01f);
        // 180 cm is 70.87 in, or 5 ft 10.87 in; the 0.01 tolerance on 10.9 passes only if the
        // inches come back rounded to one decimal.
        float[] feet = UnitUtils.convertFromDefaultHeight(180f, "ft");
        assertEquals(5f, feet[0], 0f);
        assertEquals(10.9f, feet[1], 0.01f);
        // 37 × 9/5 + 32 = 98.6, and the reverse conversion undoes it.
        assertEquals(98.6f, UnitUtils.convertFromDefaultTemperature(37f, "°F"), 0.01f);
        assertEquals(37f, UnitUtils.convertToDefaultTemperature(98.6f, "°F"), 0.01f);
        // 88.4 divided by 88.4 gives 1 mg/dL.
        assertEquals(1f, UnitUtils.convertFromDefaultCreatinine(88.4f, "mg/dL"), 0.01f);
        // 10 km is 6.214 mi, shown with two decimals.
        assertEquals("6.21 mi", UnitUtils.createDistanceStringWithUnit(10f, "mi"));
        // 300 divided by 60 gives 5, so the default flow rate is per minute and L/s divides it by
        // 60.
        assertEquals(5f, UnitUtils.convertFromDefaultFlowRate(300f, "L/s"), 0.001f);
        assertEquals("-", UnitUtils.createWeightString(null, "kg"));
    }

    @Test
    public void storedPatientRequestKeepsThePatientBeforeTheListenerRuns() throws Exception {
        TestBackend.login("kidney-transplant");
        TransplantApplication app = TransplantApplication.getInstance();
        // Ends up holding Boolean.TRUE when the check passes, false when it fails, the exception
        // the query threw, or whatever the error listener receives.
        AtomicReference<Object> stored = new AtomicReference<>();
        StoredPatientRequest request = new StoredPatientRequest(app.getDatabaseManager(), ApiConstants.PATIENT_API,
                patients -> {
                    try {
                        List<Patient> rows = app.getDatabaseManager().getModelDao(Patient.class).queryForAll();
                        stored.set(rows.size() == 1 && rows.get(0).getId().equals(patients[0].getId()));
                    } catch (Exception e) {
                        stored.set(e);
                    }
                }, stored::set);
        // The Patient table is emptied first, so a row seen inside the listener can only come from
        // this request.
        app.getDatabaseManager().getModelDao(Patient.class).deleteBuilder().delete();
        request.setAuthorizationToken(app.getAccountManager().getProfileToken());
        VolleySingleton.getInstance(app).add(request);
        TestBackend.await(() -> stored.get() != null);
        // The message shows the stored value, so a failure reports the false, the exception or the
        // error it held.
        assertTrue(String.valueOf(stored.get()), Boolean.TRUE.equals(stored.get()));
    }
}
