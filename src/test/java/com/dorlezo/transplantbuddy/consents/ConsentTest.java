/*
 * Robolectric tests for consents: ConsentRepository is asked for the consents a logged-in profile
 * has not yet given, and ConsentActivity is checked for what happens when a mandatory one is
 * refused. The outstanding helper bridges the repository's Kotlin callbacks to a blocking result
 * by storing it in an AtomicReference and waiting with TestBackend.await.
 */
package com.dorlezo.transplantbuddy.consents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.TestBackend;
import com.dorlezo.transplantbuddy.TransplantApplication;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import kotlin.Unit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.android.volley.Request;

@RunWith(RobolectricTestRunner.class)
public class ConsentTest {
    @Before
    public void setUp() {
        TestBackend.get();
    }

    /**
     * rkdUser is passed straight to the repository and decides which consents count as outstanding
     * for some conditions.
     */
    private static Collection<ConditionConsent> outstanding(boolean rkdUser) {
        AtomicReference<Collection<ConditionConsent>> result = new AtomicReference<>();
        new ConsentRepository(TransplantApplication.getInstance()).fetchOutstandingConsents(rkdUser,
                consents -> { result.set(consents); return Unit.INSTANCE; },
                error -> { throw new AssertionError(error); }, Request.Priority.NORMAL);
        TestBackend.await(() -> result.get() != null);
        return result.get();
    }

    private static List<String> names(Collection<ConditionConsent> consents) {
        // Consents are compared by their UK name, in the order the repository returns them.
        return consents.stream().map(c -> c.getConsent().getNameUK()).collect(Collectors.toList());
    }

    @Test
    public void vasculitisConsentsDependOnTheRkdAnswer() {
        TestBackend.login("vasculitis");
        // A vasculitis profile that does not answer RKD has only "AVERT Page10" outstanding, and
        // one that does has "AVERT Page10b" and "AVERT RKD" instead.
        assertEquals(List.of("AVERT Page10"), names(outstanding(false)));
        assertEquals(List.of("AVERT Page10b", "AVERT RKD"), names(outstanding(true)));
    }

    @Test
    public void refusingAMandatoryConsentEndsWithoutOk() {
        TestBackend.login("kidney-transplant");
        Collection<ConditionConsent> consents = outstanding(false);
        assertEquals(List.of("Data sharing"), names(consents));

        // The activity gets the fetched consents through its companion's createIntent.
        ConsentActivity refused = Robolectric.buildActivity(ConsentActivity.class,
                ConsentActivity.Companion.createIntent(TransplantApplication.getInstance(), consents)).setup().get();
        // Disagreeing with the mandatory consent finishes the activity asynchronously.
        refused.findViewById(R.id.btnDisagree).performClick();
        TestBackend.await(refused::isFinishing);
        // The result code is anything but RESULT_OK, so the caller can't treat the refusal as
        // consent.
        assertNotEquals(Activity.RESULT_OK, shadowOf(refused).getResultCode());
        assertEquals(refused.getString(R.string.must_agree_consent), ShadowToast.getTextOfLatestToast());

    }
}
