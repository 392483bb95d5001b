/*
 * Syncs schedule edits with the server from a background thread. It queues a DELETE for each id in
 * deletedScheduleIds, a PUT for each schedule already saved and a POST for each new one, then
 * blocks on each request's future in turn. Volley error responses go to onErrorResponse, which
 * stores the error and cancels the task. When the task is not cancelled, onPostExecute posts a
 * MedicationUpdateEvent with the submitted schedules. getException exposes the stored failure.
 */
package com.dorlezo.transplantbuddy.medication;

import android.os.AsyncTask;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.dorlezo.transplantbuddy.api.models.DrugSchedule;
import com.dorlezo.transplantbuddy.api.requests.SubmitRequest;
import com.dorlezo.transplantbuddy.event_bus.BusProvider;
import com.dorlezo.transplantbuddy.tracker.UserTracker;
import com.dorlezo.transplantbuddy.volley.AuthRequest;
import com.dorlezo.transplantbuddy.api.ApiConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class SaveSchedulesTask extends AsyncTask<List<DrugSchedule>, Void, List<DrugSchedule>>
        implements Response.ErrorListener {

    /**
     * This list is shared with the caller and changed here: each successful delete removes its id,
     * so after a failure it holds only the ids not yet deleted.
     */
    private final ArrayList<Integer> deletedScheduleIds;
    private final RequestQueue requestQueue;
    private final String authToken;
    /**
     * Written either from the background thread or from Volley's error callback.
     */
    private Exception exception = null;
    private UserTracker userTracker;

    public SaveSchedulesTask(ArrayList<Integer> deletedScheduleIds, String authToken, RequestQueue queue,
                             UserTracker userTracker) {
        this.deletedScheduleIds = deletedScheduleIds;
        this.authToken = authToken;
        this.requestQueue = queue;
        this.userTracker = userTracker;
    }

    @Override
    @SafeVarargs
    protected final List<DrugSchedule> doInBackground(List<DrugSchedule>... lists) {
        try {
            // Only the first list passed to execute is used.
            return sendRequests(lists[0]);
        } catch (Exception e) {
            e.printStackTrace();
            exception = e;
            // Once cancelled, AsyncTask calls onCancelled instead of onPostExecute, so no update
            // event is posted.
            cancel(true);
            return null;
        }
    }

    protected List<DrugSchedule> sendRequests(
            List<DrugSchedule> schedules
    ) throws ExecutionException, InterruptedException {
        List<RequestFuture<DrugSchedule>> futures = new ArrayList<>();
        // Loops over a copy because the response listener removes ids from deletedScheduleIds
        // while requests may still be queued.
        for (final Integer id : new ArrayList<>(deletedScheduleIds)) {
            final RequestFuture<DrugSchedule> future = RequestFuture.newFuture();
            // For id 42, this builds SCHEDULE_API followed by "42/".
            String deleteEndpoint = String.format("%s%s/", ApiConstants.SCHEDULE_API, id.toString());
            AuthRequest<DrugSchedule> request = new AuthRequest<>(
                    Request.Method.DELETE,
                    deleteEndpoint,
                    authToken,
                    DrugSchedule.class,
                    new Response.Listener<DrugSchedule>() {
                        @Override
                        public void onResponse(DrugSchedule response) {
                            // An id leaves the caller's list once its delete has succeeded.
                            deletedScheduleIds.remove(id);
                            future.onResponse(response);
                        }
                    },
                    this
            );
            requestQueue.add(request);
            futures.add(future);
            // Counted when the request is queued, before the server has answered.
            userTracker.drugScheduleDeleted();
        }

        List<DrugSchedule> toIntroduce = new ArrayList<>(), toUpdate = new ArrayList<>();
        for (DrugSchedule schedule : schedules) {
            // isSaved decides the method used: saved schedules are sent with PUT to their own
            // endpoint, and the rest are sent with POST to the collection endpoint.
            if (schedule.isSaved()) {
                toUpdate.add(schedule);
            } else {
                toIntroduce.add(schedule);
            }
        }

        for (DrugSchedule schedule : toUpdate) {
            RequestFuture<DrugSchedule> future = RequestFuture.newFuture();
            String updateEndpoint = String.format(
                    "%s%s/", ApiConstants.SCHEDULE_API, schedule.getId().toString()
            );

            // send only the drug id instead of the nested drug
            if (schedule.getDrug() != null) {
                // This changes the caller's schedule objects: the drug is cleared and replaced by
                // its id. Those changed objects are the ones returned and posted in the event.
                Integer drugId = schedule.getDrug().getId();
                schedule.setDrug(null);
                schedule.setDrugId(drugId);
            }

            SubmitRequest<DrugSchedule> request = new SubmitRequest<>(
                    Request.Method.PUT,
                    updateEndpoint,
                    authToken,
                    schedule,
                    future,
                    this
            );
            requestQueue.add(request);
            futures.add(future);
            userTracker.drugScheduleUpdated();
        }
        for (DrugSchedule schedule : toIntroduce) {
            // send only the drug id instead of the nested drug
            if (schedule.getDrug() != null && schedule.getDrug().getId() != null) {
                Integer drugId = schedule.getDrug().getId();
                schedule.setDrug(null);
                schedule.setDrugId(drugId);
            }

            RequestFuture<DrugSchedule> future = RequestFuture.newFuture();
            SubmitRequest<DrugSchedule> request = new SubmitRequest<>(
                    Request.Method.POST,
                    ApiConstants.SCHEDULE_API,
                    authToken,
                    schedule,
                    future,
                    this
            );
            requestQueue.add(request);
            futures.add(future);
            userTracker.drugScheduleAdded();
        }
        // Waits for each request in the order it was queued. An exception from get() propagates to
        // doInBackground, which records it and cancels the task.
        for (RequestFuture<DrugSchedule> future : futures) {
            future.get();
        }

        // Returns the submitted list itself, including the drug-to-id changes; the server's
        // response bodies are not used.
        return schedules;
    }

    @Override
    protected void onPostExecute(List<DrugSchedule> schedules) {
        super.onPostExecute(schedules);
        // Runs only when the task was not cancelled, so the list is non-null here. The event is
        // posted with type code 3.
        BusProvider.getInstance().post(new MedicationUpdateEvent(
                schedules.toArray(new DrugSchedule[schedules.size()]), 3
        ));
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        error.printStackTrace();
        // Stores the Volley error so getException can report it.
        exception = error;
        cancel(true);
    }

    public Exception getException() {
        return exception;
    }
}
