package com.dorlezo.transplantbuddy;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.core.app.JobIntentService;

import com.dorlezo.transplantbuddy.event_bus.BusProvider;
import com.dorlezo.transplantbuddy.login.LoginRequest;
import com.dorlezo.transplantbuddy.login.LoginResponse;
import com.dorlezo.transplantbuddy.volley.VolleySingleton;
import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;
import com.squareup.otto.Bus;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.Map;
import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

/**
 * Test helper: one backend replacement (stubs/backend) per JVM on 127.0.0.1, the app's base-URL
 * setting pointed at it before ApiConstants loads, and the network guard for the libraries.
 */
public final class TestBackend {
    private static BackendServer server;
    private static Object application;

    private TestBackend() {
    }

    public static synchronized BackendServer get() {
        if (server == null) {
            NetGuard.install();
            allowPatch();
            try {
                server = BackendServer.start(0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            System.setProperty("transplantbuddy.base_url", "http://127.0.0.1:" + server.port() + "/");
        }
        if (application != RuntimeEnvironment.getApplication()) {
            application = RuntimeEnvironment.getApplication();
            newTest();
        }
        return server;
    }

    /**
     * A test's first call (Robolectric makes a new Application per test): drops what the earlier
     * tests left in the app's and libraries' static state — their requests still in flight (so their
     * answers don't reach this test's main looper), their subscribers on the app's Otto bus, and
     * JobIntentService's enqueuers holding their job scheduler — and starts Firebase as
     * FirebaseInitProvider does at app start (Robolectric runs no content provider by itself).
     */
    private static void newTest() {
        try {
            VolleySingleton volley = (VolleySingleton) privateField(VolleySingleton.class, "instance", null);
            if (volley != null) volley.getRequestQueue().cancelAll(request -> true);
            ((Map<?, ?>) privateField(Bus.class, "handlersByType", BusProvider.getInstance())).clear();
            ((Map<?, ?>) privateField(Bus.class, "producersByType", BusProvider.getInstance())).clear();
            ((Map<?, ?>) privateField(JobIntentService.class, "sClassWorkEnqueuer", null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        if (FirebaseApp.getApps(RuntimeEnvironment.getApplication()).isEmpty()) {
            Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.dorlezo.transplantbuddy.firebaseinitprovider");
        }
    }

    private static Object privateField(Class<?> type, String name, Object owner) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * Android's HttpURLConnection sends PATCH; the JDK's, which Robolectric's Volley uses, refuses
     * it: add PATCH to the JDK's list of methods.
     */
    private static void allowPatch() {
        try {
            Field methods = HttpURLConnection.class.getDeclaredField("methods");
            Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
            Field theUnsafe = unsafeClass.getDeclaredField("theUnsafe");
            theUnsafe.setAccessible(true);
            Object unsafe = theUnsafe.get(null);
            Object base = unsafeClass.getMethod("staticFieldBase", Field.class).invoke(unsafe, methods);
            long offset = (long) unsafeClass.getMethod("staticFieldOffset", Field.class).invoke(unsafe, methods);
            String[] known = (String[]) unsafeClass.getMethod("getObject", Object.class, long.class).invoke(unsafe, base, offset);
            if (!Arrays.asList(known).contains("PATCH")) {
                String[] more = Arrays.copyOf(known, known.length + 1);
                more[known.length] = "PATCH";
                unsafeClass.getMethod("putObject", Object.class, long.class, Object.class).invoke(unsafe, base, offset, more);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A new account with the given condition slug on the backend, logged in through the app's own
     * LoginRequest and AccountManager as the login screen does; returns its e-mail.
     */
    public static String login(String conditionSlug) {
        String email = "user" + System.nanoTime() + "@example.com";
        get().addAccount(email, PASSWORD, "Alex", conditionSlug);
        TransplantApplication app = TransplantApplication.getInstance();
        AtomicReference<Object> result = new AtomicReference<>();
        VolleySingleton.getInstance(app).add(new LoginRequest(email, PASSWORD, result::set, result::set));
        await(() -> result.get() != null);
        LoginResponse response = (LoginResponse) result.get();
        try {
            app.getAccountManager().setUserProfile(response.getPatient(), response.getToken(), response.getFriend() != null);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return email;
    }

    /** The account's records of one kind as the backend stores them (live list). */
    public static java.util.List<com.google.gson.JsonObject> records(String email, String kind) {
        return get().records(email, kind);
    }

    public static final String PASSWORD = "Secret-pass-1";

    /**
     * Runs a JobIntentService's work as the service does, on a worker thread, while the main looper
     * runs (Volley answers there) until the work ends.
     */
    public static void runOnWorker(Runnable work) {
        Thread worker = new Thread(work);
        worker.start();
        await(() -> !worker.isAlive());
    }

    /** Runs the main looper until the condition holds: Volley answers from its own threads. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
