/*
 * Stored request for the patient list whose per-item save writes the patient's CmsUser through its
 * own DAO before the patient row. Both writes run inside the single transaction StoredModelRequest
 * opens, so a failure in either rolls back the whole page.
 */
package com.dorlezo.transplantbuddy.volley;

import com.android.volley.Response;
import com.dorlezo.transplantbuddy.api.models.CmsUser;
import com.dorlezo.transplantbuddy.api.models.Patient;
import com.dorlezo.transplantbuddy.db.DatabaseManager;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

/**
 * Fetches the patients and stores each one with its user, the user row first (as
 * AccountManager.saveProfile does).
 */
public class StoredPatientRequest extends StoredModelRequest<Patient[], Patient> {

    public StoredPatientRequest(DatabaseManager databaseManager, String url,
                                Response.Listener<Patient[]> listener, Response.ErrorListener errorListener) {
        super(databaseManager, url, Patient[].class, Patient.class, listener, errorListener);
    }

    @Override
    protected void saveItem(Dao<Patient, Integer> modelDao, Patient item) throws SQLException {
        // A patient without a user is stored on its own.
        if (item.getCmsUser() != null) {
            databaseManager.getModelDao(CmsUser.class).createOrUpdate(item.getCmsUser());
        }
        super.saveItem(modelDao, item);
    }
}
