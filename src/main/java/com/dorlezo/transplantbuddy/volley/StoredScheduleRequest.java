/*
 * Stored request for the drug schedule list whose per-item save writes each schedule's Drug
 * through its own DAO before the schedule row. Both writes run inside the single transaction
 * StoredModelRequest opens, so a failure in either rolls back the whole list.
 */
package com.dorlezo.transplantbuddy.volley;

import com.android.volley.Response;
import com.dorlezo.transplantbuddy.api.models.Drug;
import com.dorlezo.transplantbuddy.api.models.DrugSchedule;
import com.dorlezo.transplantbuddy.db.DatabaseManager;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

/**
 * Fetches the drug schedules and stores each one with its drug, the drug row first.
 */
public class StoredScheduleRequest extends StoredModelRequest<DrugSchedule[], DrugSchedule> {

    public StoredScheduleRequest(DatabaseManager databaseManager, String url,
                                 Response.Listener<DrugSchedule[]> listener, Response.ErrorListener errorListener) {
        super(databaseManager, url, DrugSchedule[].class, DrugSchedule.class, listener, errorListener);
    }

    @Override
    protected void saveItem(Dao<DrugSchedule, Integer> modelDao, DrugSchedule item) throws SQLException {
        // A schedule without a drug is stored on its own.
        if (item.getDrug() != null) {
            databaseManager.getModelDao(Drug.class).createOrUpdate(item.getDrug());
        }
        super.saveItem(modelDao, item);
    }
}
